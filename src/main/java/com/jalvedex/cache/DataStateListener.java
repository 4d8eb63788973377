package com.jalvedex.cache;

/**
 * Told by a DataModel that its data changed. Returning true asks the model to forget this
 * listener.
 */
public interface DataStateListener {
	boolean onDataStateChanged(DataModel model);
}
