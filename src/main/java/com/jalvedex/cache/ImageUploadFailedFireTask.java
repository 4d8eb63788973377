/*
 * Runnable that reports a failed upload by activity id and upload id to
 * ImageUploadListener.fireImageUploadFailed.
 */
package com.jalvedex.cache;

final class ImageUploadFailedFireTask implements Runnable {
	private int activityId;
	private int uploadId;

	ImageUploadFailedFireTask(int activityId, int uploadId) {
		this.activityId = activityId;
		this.uploadId = uploadId;
	}

	@Override
	public final void run() {
		ImageUploadListener.fireImageUploadFailed(this.activityId, this.uploadId);
	}
}
