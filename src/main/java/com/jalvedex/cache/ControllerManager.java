/*
 * Singleton pool of PageView web views shared by all WebViewControllers. getWebView first looks
 * for a pooled view whose URL matches. Failing that, it recycles the oldest pooled view once
 * pooled plus active views reach kMaxReusableCount, and otherwise creates a new view. freeWebView
 * puts a view back in the pool or closes it. The static controller list, guarded by the instance's
 * monitor, lets freeWebViews(count, exclude) ask controllers to give up views.
 */
package com.jalvedex.cache;

import android.view.View;

import com.jalvedex.Papaya;
import com.jalvedex.web.WebViewController;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public final class ControllerManager implements Clearable {

	/**
	 * A soft cap: the active list can grow past 8, and reclaiming starts only once it holds more
	 * than 8.
	 */
	private final static int kMaxReusableCount = 8;

	private static ControllerManager instance;
	private static final ArrayList<WebViewController> controllers;
	private ArrayList<PageView> reusableWebViews;

	private ArrayList<PageView> activeWebViews;

	static {
		controllers = new ArrayList<WebViewController>(kMaxReusableCount);
		instance = new ControllerManager();
	}

	private ControllerManager() {
		reusableWebViews = new ArrayList<PageView>(kMaxReusableCount);
		activeWebViews = new ArrayList<PageView>(kMaxReusableCount);
	}

	public static int freeWebViews(int count, WebViewController exclude) {
		int totalFreed = 0;
		if (count != 0) {
			// A negative count means free as many as possible; zero frees nothing and returns 0.
			if (count < 0)
				count = Integer.MAX_VALUE;
			// the lock of onControllerCreated and onControllerClosed, so the list holds still
			synchronized (instance) {
				int size = controllers.size();
				if (size > 0) {
					// generate a random access order
					ArrayList<Integer> indices = new ArrayList<Integer>();
					for (int i = 0; i < size; i++)
						indices.add(i);
					// Shuffling spreads the freeing across controllers instead of always draining
					// the first ones in the list.
					Collections.shuffle(indices);
					// free from the other controllers first
					for (int i = 0; i < size && totalFreed < count; i++) {
						WebViewController controller = controllers.get(indices
								.get(i));
						if (controller != exclude) {
							int freed = controller.forceFreeWebViews(count
									- totalFreed, false);
							totalFreed += freed;
						}
					}
					// fall back to the excluded controller
					if (totalFreed < count && exclude != null) {
						// Views freed by the excluded controller are not added to totalFreed, so
						// the return value counts only the other controllers.
						exclude.forceFreeWebViews(count - totalFreed, true);
					}
				}
			}
		}
		return totalFreed;
	}

	public static ControllerManager getInstance() {
		return instance;
	}

	public final void clear() {
		try {
			// Pooled views are closed, while active ones are only dropped from the list.
			freeWebViews();
			activeWebViews.clear();
		} catch (Exception e) {
			Logger.w(e, "Failed to clear webviews");
		}
	}

	public final int findReuseWebViewIndex(WebViewController controller,
			URL reuseURL) {
		if (reuseURL != null) {
			String uriString = reuseURL.toString();
			for (int i = 0; i < reusableWebViews.size(); i++) {
				PageView webView = reusableWebViews.get(i);
				// A view with no last controller, or from this controller, needs isReusable; a
				// view from another controller needs isGlobalReusable. Both cases skip
				// string-loaded pages and need a URL equal to reuseURL as a string. The result is
				// the first matching index, or -1, which is also returned when reuseURL is null.
				if (webView.getLastController() == null
						|| webView.getLastController() == controller) {
					if (webView.isReusable() && !webView.isLoadFromString()
							&& webView.getPapayaURL() != null) {
						if (uriString.equals(webView.getPapayaURL().toString())) {
							return i;
						}
					}
				} else {
					if (webView.isGlobalReusable()
							&& !webView.isLoadFromString()
							&& webView.getPapayaURL() != null) {
						if (uriString.equals(webView.getPapayaURL().toString())) {
							return i;
						}
					}
				}
			}
		}
		return -1;
	}

	public final void freeWebView(PageView webView) {
		if (webView != null) {
			webView.setVisibility(View.INVISIBLE);
			webView.setController(null);
			webView.setDelegate(null);
			activeWebViews.remove(webView);
			// Only views still attached to a parent return to the pool; detached views are closed.
			// A pooled non-reusable view loses its session state, so the next caller does not see
			// it.
			if (webView.getParent() != null) {
				reusableWebViews.add(webView);
				if (!webView.isReusable()) {
					webView.getPapayaScript().clearSessionState();
				}
			} else {
				webView.close();
			}
		}
	}

	public final void freeWebViews() {
		for (int i = 0; i < reusableWebViews.size(); i++) {
			PageView webView = reusableWebViews.get(i);
			ThreadUtils.removeFromSuperView(webView);
			webView.noWarnCallJS("webdestroyed", "webdestroyed();");
			webView.close();
		}
		reusableWebViews.clear();
	}

	public final PageView getWebView(WebViewController controller) {
		return this.getWebView(controller, null, null);
	}

	public final PageView getWebView(WebViewController controller,
			URL reuseURL, ResultHolder<Boolean> result) {
		PageView cachedView = null;
		ThreadUtils.assertMainThread();
		if (result != null)
			result.value = false;
		// With more than 8 active views, one view is reclaimed, taken from other controllers
		// before this one.
		if (activeWebViews.size() > kMaxReusableCount) {
			freeWebViews(1, controller);
		}
		int reuseIndex = findReuseWebViewIndex(controller, reuseURL);
		if (reuseIndex >= 0) {
			cachedView = reusableWebViews.remove(reuseIndex);
			if (result != null)
				result.value = true;
		} else if (!reusableWebViews.isEmpty()
				&& reusableWebViews.size() + activeWebViews.size() >= kMaxReusableCount) {
			cachedView = reusableWebViews.remove(0);
		}
		if (cachedView == null) {
			cachedView = new PageView(Papaya.getApplicationContext());
		}
		activeWebViews.add(cachedView);
		// Runs on every path, whether the view was reused, recycled or new.
		controller.configWebView(cachedView);
		return cachedView;
	}

	/**
	 * Synchronized on the instance, the same monitor freeWebViews holds while it walks the list.
	 */
	public final synchronized void onControllerClosed(
			WebViewController controller) {
		controllers.remove(controller);
	}

	public final synchronized void onControllerCreated(
			WebViewController controller) {
		controllers.add(controller);
	}

	public final synchronized void startAllControllers() {
		for (int i = 0; i < controllers.size(); i++) {
			controllers.get(i).openInitUrlIfPossible();
		}
	}

}
