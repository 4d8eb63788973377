package com.jalvedex.cache;

import com.jalvedex.web.WebScriptBase;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Tracks requests started for the page script, keyed by task ID. When one ends it is removed from
 * the pending map, and the script is told through ppy_onAjaxFinished with 1 on success or 0 on
 * failure.
 */
public final class AjaxRequestManager implements Clearable, MainThreadListener,
		UrlRequest.RequestDelegate {

	/**
	 * The script host whose web view is called back when the requests finish.
	 */
	private WebScriptBase webScript;
	/**
	 * The hash map containing the response contents as key/value pairs. (taskID:
	 * response content)
	 */
	private HashMap<String, String> responseCache;
	/**
	 * The hash map containing a UrlRequest as key/value pairs, requested with Ajax through JS.<br/>
	 * The hash map key is a unique identifier of the request so it can be associated with request. (taskID:
	 * UrlRequest)
	 */
	private HashMap<String, UrlRequest> pendingRequests;

	public AjaxRequestManager(WebScriptBase webScriptBase) {
		responseCache = new HashMap<String, String>();
		pendingRequests = new HashMap<String, UrlRequest>();
		webScript = webScriptBase;
	}

	/**
	 * Cancels every pending request, then empties both maps. This must not run alongside the
	 * handler-thread updates, which is why clear() posts it when called off the main thread.
	 */
	private void clearOMT() {
		for (UrlRequest request : pendingRequests.values()) {
			request.cancel();
		}
		pendingRequests.clear();
		responseCache.clear();
	}

	/**
	 * Clear the pending UrlRequest.
	 *
	 * @param taskID The specific task ID
	 */
	public final void cancelRequest(final String taskID) {
		// Posted to the handler thread like the other pending-map updates. An unknown ID does
		// nothing.
		ThreadUtils.runInHandlerThread(new Runnable() {
			@Override
			public final void run() {
				UrlRequest request = pendingRequests.remove(taskID);
				if (request != null) {
					request.cancel();
				}
			}
		});
	}

	/**
	 * Clear the response cache and the hash map containing pending UrlRequest.
	 */
	@Override
	public final void clear() {
		if (ThreadUtils.isMainThread()) {
			clearOMT();
		} else {
			ThreadUtils.runInHandlerThread(new Runnable() {
				@Override
				public final void run() {
					clearOMT();
				}
			});
		}
	}

	/**
	 * Remove the cached response for the specific request.
	 *
	 * @param taskID The task ID of the request
	 * @return The response cache content or 'null'
	 */
	public final String removeContent(String taskID) {
		// Entries are stored under the task ID, not a URL. Removing the entry means each response
		// can be read once.
		return responseCache.remove(taskID);
	}

	@Override
	public final synchronized void requestFailed(UrlRequest connectionRequest, int errorCode) {
		if (connectionRequest instanceof AjaxRequest) {
			AjaxRequest request = (AjaxRequest) connectionRequest;
			// Reacts only if this exact object is still pending under its key. A request that was
			// cancelled or replaced by a newer one with the same key is ignored. A failure caches
			// nothing.
			if (request == pendingRequests.get(request.requestKey)) {
				pendingRequests.remove(request.requestKey);
				if (request.notifyScript && webScript.getWebView() != null) {
					webScript.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')", request.requestKey, 0,
							NetUtils.escapeJS(request.sourceUrl));
				}
			}
		} else if (connectionRequest instanceof JsonRequest) {
			JsonRequest jsonRequest = (JsonRequest) connectionRequest;
			if (jsonRequest == pendingRequests.get(jsonRequest.getID())) {
				pendingRequests.remove(jsonRequest.getID());
				if (webScript.getWebView() != null) {
					webScript.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')", jsonRequest.getID(), 0, NetUtils.escapeJS(jsonRequest.config.optString("url")));
				}
			}
		}
	}

	@Override
	public final void requestFinished(UrlRequest connectionRequest) {
		if (connectionRequest instanceof AjaxRequest) {
			AjaxRequest request = (AjaxRequest) connectionRequest;
			// The body is cached only when the script will be told, so the cache never holds a
			// response the page was not notified about.
			if (request == pendingRequests.get(request.requestKey)) {
				pendingRequests.remove(request.requestKey);
				if (request.notifyScript && webScript.getWebView() != null) {
					// Put the response data into the map
					responseCache.put(request.requestKey, StringUtils.utf8String(connectionRequest.getData(), ""));
					// Call back the notify function in JS
					webScript.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')", request.requestKey, 1,
							NetUtils.escapeJS(request.sourceUrl));
				}
			}
		} else if (connectionRequest instanceof JsonRequest) {
			JsonRequest jsonRequest = (JsonRequest) connectionRequest;
			if (jsonRequest == pendingRequests.get(jsonRequest.getID())) {
				pendingRequests.remove(jsonRequest.getID());
				if (webScript.getWebView() != null) {
					responseCache.put(jsonRequest.getID(),
							StringUtils.utf8String(connectionRequest.getData(), ""));
					webScript.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')",
							jsonRequest.getID(), 1, NetUtils.escapeJS(jsonRequest.config.optString("url")));
				}
			}
		}
	}

	/**
	 * Start http post request
	 */
	public final void startPost(final JSONObject config) {
		ThreadUtils.runInHandlerThread(new Runnable() {
			@Override
			public final void run() {
				JsonRequest connectionRequest = new JsonRequest(config);
				if (Logger.debugEnabled) {
					Logger.d("url: " + connectionRequest.url);
				}
				connectionRequest.setRequireSid(
						webScript.getWebView().isRequireSid());
				connectionRequest.setDelegate(AjaxRequestManager.this);
				pendingRequests.put(connectionRequest.getID(), connectionRequest);
				connectionRequest.start(false);
			}
		});
	}

	/**
	 * Start ajax request
	 *
	 * @param taskID       The task ID
	 * @param originalUrl  The original URL
	 * @param notifyScript  Whether to notify script
	 * @param dbName       The DB name
	 * @param dbScope      The DB scope
	 * @param dbKey        The DB key
	 * @param dbLife       The DB lifetime scope
	 */
	public final void startRequest(final String taskID, final String originalUrl, final boolean notifyScript, final String dbName, final int dbScope, final String dbKey, final int dbLife) {
		ThreadUtils.runInHandlerThread(new Runnable() {
			@Override
			public final void run() {
				// A null task ID becomes "", so all such requests share one slot and replace each
				// other.
				final String requestKey = taskID == null ? "" : taskID;
				cancelRequest(requestKey);
				PageView webView = webScript.getWebView();
				if (webView != null) {
					String url = originalUrl;
					// The cache parameter is added only when both name and key are given, joined
					// with '&' if the URL already has a query. For example, "list?p=2" becomes
					// "list?p=2&__db_cache=" followed by the encoded JSON.
					if (dbName != null && dbKey != null) {
						StringBuilder builder = StringUtils.acquireStringBuilder(url.length()).append(url);
						if (url.contains("?")) {
							builder.append('&');
						} else {
							builder.append('?');
						}
						builder.append("__db_cache=");
						try {
							builder.append(NetUtils.encodeUriComponent(new JSONObject().put("name", dbName).put("scope", dbScope).put("key", dbKey).put("life", dbLife).toString()));
						} catch (Exception e) {
							Logger.e(e, "Failed to compose db cache json");
						}
						url = StringUtils.releaseStringBuilder(builder);
					}

					// Resolve the URL against the page's Papaya URL
					URL remoteUrl = NetUtils.createURL(url, webView.getPapayaURL());
					if (remoteUrl != null) {
						// Setup instance properties
						AjaxRequest connectionRequest = new AjaxRequest();
						connectionRequest.setUrl(remoteUrl);
						connectionRequest.setConnectionType(1);
						connectionRequest.setDelegate(AjaxRequestManager.this);
						connectionRequest.setCacheable(false);
						connectionRequest.requestKey = requestKey;
						connectionRequest.notifyScript = notifyScript;
						// Keeps the URL without the cache parameter, and that is what the script
						// callback reports.
						connectionRequest.sourceUrl = originalUrl;
						connectionRequest.setRequireSid(webView.isRequireSid());
						pendingRequests.put(requestKey, connectionRequest);
						// Start ajax request
						connectionRequest.start(false);
					} else {
						Logger.e("Ajax URL is null, %s, %s", requestKey, originalUrl);
					}
				}
			}
		});
	}
}
