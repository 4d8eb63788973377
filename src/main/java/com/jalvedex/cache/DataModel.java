package com.jalvedex.cache;

/**
 * Data that tells its monitors when it changes.
 */
public interface DataModel {
	void registerMonitor(DataStateListener listener);

	void unregisterMonitor(DataStateListener listener);

	void fireDataStateChanged();
}
