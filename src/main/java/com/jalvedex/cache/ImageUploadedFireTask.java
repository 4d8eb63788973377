/*
 * Runnable that reports a finished upload by activity id, upload id and new image id to
 * ImageUploadListener.fireImageUploaded.
 */
package com.jalvedex.cache;

final class ImageUploadedFireTask implements Runnable {
	private int activityId;
	private int uploadId;
	private int imageId;

	ImageUploadedFireTask(int activityId, int uploadId, int imageId) {
		this.activityId = activityId;
		this.uploadId = uploadId;
		this.imageId = imageId;
	}

	@Override
	public final void run() {
		ImageUploadListener.fireImageUploaded(this.activityId, this.uploadId, this.imageId);
	}
}
