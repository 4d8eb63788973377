package com.jalvedex.cache;

final class ImageUploadFailedFireTask implements Runnable {
	private int type;
	private int id;

	ImageUploadFailedFireTask(int type, int id) {
		this.type = type;
		this.id = id;
	}

	@Override
	public final void run() {
		ImageUploadListener.fireImageUploadFailed(this.type, this.id);
	}
}
