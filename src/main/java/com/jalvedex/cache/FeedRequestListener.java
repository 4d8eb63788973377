/*
 * Passes the body of a finished feed request to a PPYFeedView as a UTF-8 string and, on failure,
 * restarts the view's request after 15 seconds.
 */
package com.jalvedex.cache;

import com.jalvedex.social.PPYFeedView;

public final class FeedRequestListener implements UrlRequest.RequestDelegate {

	PPYFeedView feedView = null;

	public FeedRequestListener(PPYFeedView feedView) {
		this.feedView = feedView;

	}

	public void requestFailed(UrlRequest req, int errorCode) {
		Logger.w("failed to get dada");
		// Retry the feed request after a delay
		ThreadUtils.postDelayed(new Runnable() {
			public void run() {
				// The view's request is looked up when the delay ends, not when the failure
				// happened.
				feedView.getReq().start(true);
			}
		}, 15000L);
	}

	public void requestFinished(UrlRequest req) {
		String result = StringUtils.utf8String(req.getData(), null);
		feedView.receivData(result);
	}

}
