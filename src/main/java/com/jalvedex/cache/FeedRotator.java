/*
 * Android Handler that holds a feed view and its feed items; FeedRotatorTask reads both and posts
 * itself on it.
 */
package com.jalvedex.cache;

import android.os.Handler;

import com.jalvedex.social.PPYFeedView;

import org.json.JSONObject;

public final class FeedRotator extends Handler {
	
	public JSONObject feedItems [] = null;
	PPYFeedView feedView = null;

	public FeedRotator(PPYFeedView feedView,JSONObject feedItems[]){
		this.feedItems = feedItems;
		this.feedView = feedView;
	}


}
