package com.jalvedex.cache;

/**
 * A component whose state is dropped when the SDK quits.
 */
public interface Clearable {
	void clear();
}
