package com.jalvedex.cache;

import android.util.SparseArray;

/**
 * Strings that the server pushes by id (command 602); monitors are told when they change.
 */
public final class DataTable extends DataModelBase {
	private final SparseArray<String> values = new SparseArray<String>();

	public synchronized void put(int id, String value) {
		this.values.put(id, value);
	}
}
