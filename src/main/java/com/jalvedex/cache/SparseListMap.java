package com.jalvedex.cache;

import android.util.SparseArray;

/**
 * For each int key, a weakly held list of values (see DelegateList).
 */
public final class SparseListMap<K, V> {
	private final SparseArray<DelegateList<V>> lists = new SparseArray<DelegateList<V>>();

	public DelegateList<V> getList(int key) {
		// Null for a key never put, or one whose list has since emptied.
		return this.lists.get(key);
	}

	/** Adds the value under the key once. */
	public void put(int key, V value) {
		DelegateList<V> list = this.lists.get(key);
		if (list == null) {
			list = new DelegateList<V>(2);
			this.lists.put(key, list);
		}
		if (!list.contains(value))
			list.add(value);
	}

	public void remove(int key, V value) {
		DelegateList<V> list = this.lists.get(key);
		if (list != null) {
			list.remove(value);
			// Drops collected entries too, so a key is removed once its values are all gone, not
			// only removed.
			list.trimGarbage();
			if (list.isEmpty())
				this.lists.remove(key);
		}
	}
}
