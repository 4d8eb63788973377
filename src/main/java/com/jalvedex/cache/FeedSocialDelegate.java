/*
 * Refreshes a PPYFeedView on social events: an account change or a session update shows its
 * register view and sets its URL flag to true or false respectively, while score updates are
 * ignored.
 */
package com.jalvedex.cache;

import com.jalvedex.social.PPYFeedView;
import com.jalvedex.social.PPYSocial;

public final class FeedSocialDelegate implements PPYSocial.Delegate {
	
	private PPYFeedView feedView;

	public FeedSocialDelegate(PPYFeedView feedView){
		this.feedView = feedView;
	}
	
	public void onAccountChanged(int type, int accountId) {
		feedView.showRegister();
		feedView.setURL(true);
	}

	public void onScoreUpdated() {
	}

	public void onSessionUpdated() {	
		feedView.showRegister();
		feedView.setURL(false);
	}
}
