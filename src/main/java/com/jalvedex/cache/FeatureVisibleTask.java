/*
 * Runnable that passes a server command vector to DatabaseManager.updateFeatureVisible on the
 * thread it is posted to.
 */
package com.jalvedex.cache;

import java.util.Vector;

final class FeatureVisibleTask implements Runnable {
	private Vector payload;

	FeatureVisibleTask(Vector payload) {
		this.payload = payload;
	}

	@Override
	public final void run() {
		DatabaseManager.getInstance().updateFeatureVisible(this.payload);
	}
}
