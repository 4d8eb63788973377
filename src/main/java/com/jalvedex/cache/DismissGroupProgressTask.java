package com.jalvedex.cache;

final class DismissGroupProgressTask implements Runnable {
	private ChatGroup target;

	DismissGroupProgressTask(ChatGroup target) {
		this.target = target;
	}

	@Override
	public final void run() {
		this.target.dismissPB();
	}
}
