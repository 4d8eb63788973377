package com.jalvedex.cache;

/**
 * Downloads a voice record into the shared record file (see AudioPlayer) and tells its delegate
 * when that is done.
 */
public final class RecordDownloader implements UrlRequest.RequestDelegate {
	public interface DownloadCallback {
		void onFinished();

		void onFailed();
	}

	private DownloadCallback delegate;
	private UrlRequest request;

	public void setDelegate(DownloadCallback delegate) {
		this.delegate = delegate;
	}

	/** Forgets the delegate and cancels a running download. */
	public void cancelDelegate() {
		this.delegate = null;
		if (this.request != null) {
			this.request.cancel();
			this.request = null;
		}
	}

	public void startDownload(String url) {
		// Each download writes the same record file. Starting another replaces the tracked
		// request, and only its results reach the delegate.
		this.request = new UrlRequest(NetUtils.createURL(url), false);
		this.request.setSaveFile(AudioPlayer.recordFile());
		this.request.setDelegate(this);
		this.request.start(false);
	}

	@Override
	public void requestFinished(UrlRequest request) {
		// Callbacks from a replaced or cancelled request are ignored.
		if (this.delegate != null && request == this.request)
			this.delegate.onFinished();
	}

	@Override
	public void requestFailed(UrlRequest request, int errorCode) {
		if (this.delegate != null && request == this.request)
			this.delegate.onFailed();
	}
}
