/*
 * Runnable that passes a server command vector to PageCache.checkUpdateRequest, so
 * ConnectionThread can run it on the handler thread.
 */
package com.jalvedex.cache;

import java.util.Vector;

final class CheckUpdateTask implements Runnable {
	private Vector payload;

	CheckUpdateTask(Vector payload) {
		this.payload = payload;
	}

	@Override
	public final void run() {
		PageCache.getInstance().checkUpdateRequest(this.payload);
	}
}
