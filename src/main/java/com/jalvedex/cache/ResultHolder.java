package com.jalvedex.cache;

/**
 * Carries a value out of a call as a second result.
 */
public final class ResultHolder<T> {
	/**
	 * Public and mutable so the callee can set it and the caller read it back.
	 */
	public T value;

	public ResultHolder(T value) {
		this.value = value;
	}
}
