/*
 * One history entry holding a URL, a title, an optional title context, and the PageView currently
 * showing it. openWebView gets a view from ControllerManager when none is assigned, shows an
 * already loaded page when it can, and otherwise starts a load. freeWebView returns the view to
 * the manager. The view and the entry point to each other through setHistory, which assignWebView
 * and freeWebView set and clear together.
 */
package com.jalvedex.cache;

import android.view.View;

import com.jalvedex.web.WebViewController;

import java.net.URL;

import org.json.JSONObject;

public final class WebViewHistory {

	private URL url;
	private String title;
	private JSONObject titleContext;
	private PageView webView;
	
	public WebViewHistory(URL url, String title) {
		this.url = url;
		this.title = title;
	}

	public final void assignWebView(PageView view) {
		if (webView != null) 
			Logger.e("duplicated assign?");
		webView = view;
		webView.setHistory(this);
	}
	
	public final void freeWebView() {
		if (webView != null) {
			webView.noWarnCallJS("webdisappeared", "webdisappeared()");
			webView.setHistory(null);
			ControllerManager.getInstance().freeWebView(webView);
			webView = null;
		}
	}
	
	public final String getTitle() {
		return title;
	}
	
	public final JSONObject getTitleCtx() {
		return titleContext;
	}
	
	public final URL getURL() {
		return url;
	}
	
	public final PageView getWebView() {
		return webView;
	}
	
	public final void hideWebView() {
		if (webView != null) {
			webView.setVisibility(View.INVISIBLE);
			webView.noWarnCallJS("webdisappeared", "webdisappeared()");
		}
	}
	
	/**
	 * Returns true when an already loaded page is shown again, and false after starting a load or
	 * when the input is unusable.
	 */
	public final boolean openWebView(WebViewController controller, URL openURL, boolean allowReuse) {
		URL loadURL = null;
		if (controller == null) {
			Logger.e("nil controller ?!");
			return false;
		} else if (openURL == null && url == null) {
			Logger.e("both uris are null!!!");
			return false;
		}
		if (webView == null) {
			ResultHolder<Boolean> reused = new ResultHolder<Boolean>(false);
			ControllerManager manager = ControllerManager.getInstance();
			// URL matching happens only with an explicit openURL and allowReuse set; otherwise the
			// manager never matches by URL.
			URL reuseURL = allowReuse ? openURL : null;
			PageView newWebView = manager.getWebView(controller, reuseURL, reused);
			assignWebView(newWebView);
			if (reused.value) {
				webView.setVisibility(View.VISIBLE);
				webView.noWarnCallJS("webappeared", "webappeared(false)");
				return true; // reused web view
			}
			loadURL = openURL;
		} else {
			if (webView.getController() != controller) {
				Logger.w("Inconsistent controller of webview !!!");
				controller.configWebView(webView);
			}
			loadURL = openURL;
			// An existing view with no new URL is shown as it is when it is reusable and not
			// string-loaded; otherwise this entry's url is reloaded.
			if (loadURL == null && allowReuse) {
				if (webView.isReusable() && !webView.isLoadFromString()) {
					webView.setVisibility(View.VISIBLE);
					webView.noWarnCallJS("webappeared", "webappeared(false)");
					return true;
				}
				loadURL = url;
			}
		}
		// The view is hidden and the page told it disappeared before the new load starts.
		webView.setVisibility(View.INVISIBLE);
		webView.noWarnCallJS("webdisappeared", "webdisappeared()");
		// Example: a new view with a null openURL falls back to the stored url.
		if (loadURL == null) loadURL = url;
		webView.loadPapayaURL(loadURL);
		return false;
	
	}
	
	public final void setTitle(String title) {
		this.title = title;
	}
	
	public final void setTitleCtx(JSONObject ctx) {
		this.titleContext = ctx;
		// Takes the title from the context's "title" key through StringUtils.nonNullString, with
		// the current title passed as the fallback.
		this.title = StringUtils.nonNullString(NetUtils.getJsonString(titleContext, "title"), title);
	}
	
	public final void setURL(URL url) {
		this.url = url;
	}

}
