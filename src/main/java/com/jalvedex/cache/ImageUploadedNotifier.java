package com.jalvedex.cache;

final class ImageUploadedNotifier implements Runnable {
	private Object value;
	private int seeds;

	ImageUploadedNotifier(Object value, int seeds) {
		this.value = value;
		this.seeds = seeds;
	}

	@Override
	public final void run() {
		ImageUploadListener.onImageUploaded(((Number) this.value).intValue(),
				this.seeds);
	}
}
