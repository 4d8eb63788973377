/*
 * Downloads a music record through one RecordDownloader and reports the outcome to the requesting
 * web page by calling its JavaScript: startPlay() on success, downloadRecordFailed() on failure.
 * The single shared instance from getInstance holds the page weakly and runs one download at a
 * time.
 */
package com.jalvedex.cache;

import com.jalvedex.web.WebViewController;

import java.lang.ref.WeakReference;

public final class MusicPlayer implements RecordDownloader.DownloadCallback {

	private static MusicPlayer instance = null;
	private WeakReference<WebViewController> webViewRef = null;
	private RecordDownloader downloader = null;

	/**
	 * Set by startMusic and cleared by both callbacks; while it is true, new startMusic calls are
	 * ignored.
	 */
	private boolean isDownloading = false;

	private MusicPlayer() {
		this.downloader = new RecordDownloader();
	}

	public static MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}

	
	public final WebViewController getDelegate() {
		return this.webViewRef != null ? webViewRef.get() : null;
	}

	@Override
	public final void onFailed() {
		// The web view is held weakly; once it has been collected there is no page to tell.
		WebViewController delegate = this.getDelegate();
		if (delegate != null)
			delegate.callJS("downloadRecordFailed()");
		isDownloading = false;
		this.downloader.cancelDelegate();
		if (Logger.debugEnabled) {
			Logger.d("download music failed,call js: downloadRecordFailed  %s", isDownloading);
		}
	}

	@Override
	public final void onFinished() {
		this.downloader.cancelDelegate();
		isDownloading = false;
		WebViewController delegate = this.getDelegate();
		if (delegate != null)
			delegate.callJS("startPlay()");
		if (Logger.debugEnabled) {
			Logger.d("start music successfully,call js: startPlay   %s", isDownloading);
		}
	}

	/**
	 * A call made during a download is dropped entirely, including its controller, so only the
	 * first caller's page hears the result.
	 */
	public final void startMusic(String musicUrl, WebViewController controller) {
		if (Logger.debugEnabled) {
			Logger.d("start music url = %s if downloading =" + " %s", musicUrl, isDownloading);
		}
		if (!isDownloading) {
			this.isDownloading = true;
			webViewRef = new WeakReference<WebViewController>(controller);

			this.downloader.setDelegate(this);
			this.downloader.startDownload(musicUrl);
			if (Logger.debugEnabled) {
				Logger.d("if !isDownloading %s ", isDownloading);
			}
		}
	}

}
