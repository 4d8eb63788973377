package com.jalvedex.cache;

final class DismissProgressTask implements Runnable {
	private UserCard target;

	DismissProgressTask(UserCard target) {
		this.target = target;
	}

	@Override
	public final void run() {
		this.target.dismissPB();
	}
}
