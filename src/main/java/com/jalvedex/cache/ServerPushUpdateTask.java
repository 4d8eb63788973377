/*
 * Runnable that passes a server-pushed command vector to DatabaseManager.serverPushedUpdate on the
 * thread it is posted to.
 */
package com.jalvedex.cache;

import java.util.Vector;

final class ServerPushUpdateTask implements Runnable {
	private Vector payload;

	ServerPushUpdateTask(Vector payload) {
		this.payload = payload;
	}

	@Override
	public final void run() {
		DatabaseManager.getInstance().serverPushedUpdate(this.payload);
	}
}
