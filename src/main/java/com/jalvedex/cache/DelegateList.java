package com.jalvedex.cache;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;

/**
 * A list that holds its delegates weakly: a delegate that is no longer referenced elsewhere reads
 * as null until trimGarbage drops it.
 */
public final class DelegateList<T> extends AbstractList<T> {
	private final ArrayList<WeakReference<T>> references;

	public DelegateList(int capacity) {
		this.references = new ArrayList<WeakReference<T>>(capacity);
	}

	@Override
	public T get(int index) {
		return this.references.get(index).get();
	}

	@Override
	public int size() {
		return this.references.size();
	}

	@Override
	public void add(int index, T delegate) {
		this.references.add(index, new WeakReference<T>(delegate));
	}

	@Override
	public T remove(int index) {
		return this.references.remove(index).get();
	}

	/** Drops the entries whose delegate has been collected. */
	public void trimGarbage() {
		for (int i = size() - 1; i >= 0; i--)
			if (get(i) == null)
				this.references.remove(i);
	}
}
