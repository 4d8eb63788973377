/*
 * Runnable that calls dismissPB on a ChatCard when it runs on the thread it is posted to.
 */
package com.jalvedex.cache;

final class DismissProgressTask implements Runnable {
	private ChatCard target;

	DismissProgressTask(ChatCard target) {
		this.target = target;
	}

	@Override
	public final void run() {
		this.target.dismissPB();
	}
}
