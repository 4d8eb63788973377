package com.jalvedex.cache;

/**
 * Base of the page loaders: holds the listener that a loader reports to.
 */
public abstract class PageLoaderBase<T> {
	private T delegate;

	public final T getDelegate() {
		return delegate;
	}

	/**
	 * May be null, which leaves the loader reporting to no one. PageView detaches superseded
	 * loaders this way.
	 */
	public final void setDelegate(T delegate) {
		this.delegate = delegate;
	}
}
