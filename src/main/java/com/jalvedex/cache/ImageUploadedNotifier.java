/*
 * Runnable that reports a finished upload to ImageUploadListener.onImageUploaded; uploadId must be
 * a Number for the cast in run.
 */
package com.jalvedex.cache;

final class ImageUploadedNotifier implements Runnable {
	private Object uploadId;
	private int imageId;

	ImageUploadedNotifier(Object uploadId, int imageId) {
		this.uploadId = uploadId;
		this.imageId = imageId;
	}

	@Override
	public final void run() {
		ImageUploadListener.onImageUploaded(((Number) this.uploadId).intValue(),
				this.imageId);
	}
}
