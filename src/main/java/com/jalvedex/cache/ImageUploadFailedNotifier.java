/*
 * Runnable that reports a failed upload by its tag; the tag must be a Number, because run casts
 * it.
 */
package com.jalvedex.cache;

final class ImageUploadFailedNotifier implements Runnable {
	private Object uploadId;

	ImageUploadFailedNotifier(Object uploadId) {
		this.uploadId = uploadId;
	}

	@Override
	public final void run() {
		ImageUploadListener.onImageUploadFailed(((Number) uploadId).intValue());
	}
}
