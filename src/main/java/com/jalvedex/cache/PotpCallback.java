/*
 * Forwards a server response to the page of its WebScriptBase. The Vector is turned into a JSON
 * value, escaped, and passed as a quoted string to the page's onPotpData function. Nothing happens
 * while no web view is attached.
 */
package com.jalvedex.cache;

import com.jalvedex.web.WebScriptBase;

import java.util.Vector;

public final class PotpCallback implements ConnectionDelegate {

	private WebScriptBase webScript;

	public PotpCallback(WebScriptBase owner) {
		webScript = owner;
	}

	public final void handleServerResponse(Vector<Object> vector) {
		PageView view = webScript.webView;
		if (view != null) {
			try {
				Object results = NetUtils.java2jsonValue(vector);
				if (results != null) {
					view.noWarnCallJS("onPotpData", StringUtils.format("onPotpData('%s')", NetUtils.escapeJS(results
							.toString())));
				} else {
					Logger.w("java2jsonValue is null");
				}
			} catch (Exception e) {
				Logger.e(e, "Failed in webscript potp callback");
			}
		}
	}

}
