package com.jalvedex.cache;

import java.util.ArrayList;

/**
 * Keeps its monitors weakly, so a screen that registers and goes away is not held by the data.
 */
public class DataModelBase implements DataModel {
	private DelegateList<DataStateListener> monitors;

	/**
	 * Null and duplicate listeners are ignored.
	 */
	public synchronized void registerMonitor(DataStateListener listener) {
		if (listener == null)
			return;
		if (monitors == null)
			monitors = new DelegateList<DataStateListener>(2);
		monitors.trimGarbage();
		if (!monitors.contains(listener))
			monitors.add(listener);
	}

	public synchronized void unregisterMonitor(DataStateListener listener) {
		if (monitors != null)
			monitors.remove(listener);
	}

	/**
	 * Calls every monitor on the caller's thread, outside the lock, so a monitor may register or
	 * unregister while it is told.
	 */
	public void fireDataStateChanged() {
		ArrayList<DataStateListener> listeners;
		synchronized (this) {
			if (monitors == null)
				return;
			listeners = new ArrayList<DataStateListener>(monitors);
		}
		for (DataStateListener listener : listeners) {
			if (listener != null && listener.onDataStateChanged(this))
				unregisterMonitor(listener);
		}
	}
}
