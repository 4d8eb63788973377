package com.jalvedex.cache;

final class ImageUploadFailedNotifier implements Runnable {
	private Object value;

	ImageUploadFailedNotifier(Object value) {
		this.value = value;
	}

	@Override
	public final void run() {
		ImageUploadListener.onImageUploadFailed(((Number) value).intValue());
	}
}
