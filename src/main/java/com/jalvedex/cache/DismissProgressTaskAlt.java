package com.jalvedex.cache;

final class DismissProgressTaskAlt implements Runnable {
	private ChatGroup target;

	DismissProgressTaskAlt(ChatGroup target) {
		this.target = target;
	}

	@Override
	public final void run() {
		this.target.dismissPB();
	}
}
