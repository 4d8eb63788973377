/*
 * Runnable that delivers one session name and value pair to a SessionListener on the thread it is
 * posted to.
 */
package com.jalvedex.cache;

final class SessionUpdatedTask implements Runnable {
	private SessionListener listener;
	private String name;
	private String value;

	SessionUpdatedTask(SessionListener listener, String name,
			String value) {
		this.listener = listener;
		this.name = name;
		this.value = value;
	}

	@Override
	public final void run() {
		listener.onPotpSessionUpdated(name, value);
	}
}
