/*
 * Runnable that calls showPB on a ChatCard when it runs on the thread it is posted to.
 */
package com.jalvedex.cache;

final class ShowProgressTask implements Runnable {
	private ChatCard target;

	ShowProgressTask(ChatCard target) {
		this.target = target;
	}

	@Override
	public final void run() {
		this.target.showPB();
	}
}
