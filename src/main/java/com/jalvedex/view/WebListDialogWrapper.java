package com.jalvedex.view;

import android.app.Dialog;
import android.content.DialogInterface;

import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes a list of a dialog: {"title", "items": [text, ...], "callback"}. Choosing item i calls
 * back callback(i, id), where id is the "id" of the context.
 */
public class WebListDialogWrapper implements DialogInterface.OnClickListener {
	private CustomDialog dialog;
	private PageView webView;
	private String callback;
	private String id;

	public WebListDialogWrapper(CustomDialog dialog, PageView webView, JSONObject ctx) {
		this.dialog = dialog;
		this.webView = webView;
		callback = NetUtils.getJsonString(ctx, "callback");
		// id defaults to empty so the callback always has a string to quote.
		id = NetUtils.getJsonString(ctx, "id", "");
		String title = NetUtils.getJsonString(ctx, "title");
		// A missing title leaves whatever title the dialog already has, such as the selector's
		// default.
		if (title != null) {
			dialog.setTitle(title);
		}
		JSONArray items = NetUtils.getJsonArray(ctx, "items");
		// With no items array the list is empty rather than failing.
		CharSequence[] texts = new CharSequence[items == null ? 0 : items.length()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = NetUtils.getJsonString(items, i);
		}
		dialog.setItems(texts, this);
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (webView != null && !StringUtils.isEmpty(callback)) {
			// which is the row's position, the same as its index in items.
			webView.callJSFunc("%s(%d, '%s')", callback, which, NetUtils.escapeJS(id));
		}
	}
}
