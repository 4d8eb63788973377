package com.jalvedex.cache;

final class DismissProgressTask implements Runnable {
	private ProgressDialogBase target;

	DismissProgressTask(ProgressDialogBase target) {
		this.target = target;
	}

	@Override
	public final void run() {
		this.target.dismissPB();
	}
}
