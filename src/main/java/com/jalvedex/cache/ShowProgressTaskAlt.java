package com.jalvedex.cache;

final class ShowProgressTaskAlt implements Runnable {
	private ChatCard target;

	ShowProgressTaskAlt(ChatCard target) {
		this.target = target;
	}

	@Override
	public final void run() {
		this.target.showPB();
	}
}
