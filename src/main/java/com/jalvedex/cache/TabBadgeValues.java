package com.jalvedex.cache;

import java.util.HashMap;

/**
 * The badge value of each tab label, shared by every tab screen; monitors are told when they
 * change.
 */
public final class TabBadgeValues extends DataModelBase {
	private final HashMap<String, String> values = new HashMap<String, String>();

	public synchronized void setLabel(String label, String value) {
		// A null value is stored as is. Setting does not notify monitors, so callers call
		// fireDataStateChanged.
		this.values.put(label, value);
	}

	public synchronized String getLabel(String label) {
		return this.values.get(label);
	}
}
