package com.jalvedex.cache;

final class ImageUploadedFireTask implements Runnable {
	private int type;
	private int id;
	private int seedSize;

	ImageUploadedFireTask(int type, int id, int seedSize) {
		this.type = type;
		this.id = id;
		this.seedSize = seedSize;
	}

	@Override
	public final void run() {
		ImageUploadListener.fireImageUploaded(this.type, this.id, this.seedSize);
	}
}
