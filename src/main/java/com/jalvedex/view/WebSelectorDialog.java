package com.jalvedex.view;

import android.app.Activity;

import com.jalvedex.Papaya;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's selector, created by id: a list dialog configured like WebListDialogWrapper, whose
 * choice calls back onSelectorTapped(index, viewId) unless the context names a callback.
 */
public class WebSelectorDialog extends CustomDialog implements JsonConfigurable {
	private PageView webView;
	private String viewId = "";

	public WebSelectorDialog(Activity activity) {
		super(activity);
		setTitle(Papaya.getString("web_selector_title"));
	}

	public void refreshWithCtx(JSONObject ctx) {
		// This applies only when the context names no callback.
		NetUtils.setDefault(ctx, "callback", "onSelectorTapped");
		try {
			// The dialog's viewId replaces any id in the context, so the callback's second
			// argument is always this dialog's id.
			ctx.put("id", viewId);
		} catch (JSONException e) {
			// a string value is always accepted
		}
		// The wrapper sets up this dialog; the object itself is not kept.
		new WebListDialogWrapper(this, webView, ctx);
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public void setWebView(PageView webView) {
		this.webView = webView;
	}
}
