package com.jalvedex.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalvedex.Papaya;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.StringUtils;

import org.json.JSONObject;

/**
 * A dialog to write several lines: {"title", "text", "hint", "callback"}. Done calls back
 * callback(text); cancel only closes.
 */
public class WebMultipleInputView extends CustomDialog implements DialogInterface.OnClickListener {
	private PageView webView;
	private EditText input;
	private String callback;

	public WebMultipleInputView(Activity activity) {
		super(activity);
		input = new EditText(activity);
		input.setMinLines(4);
		setView(input);
		setButton(BUTTON_POSITIVE, Papaya.getString("done"), this);
		// The cast picks the listener overload of setButton; with null, cancel never reaches
		// onClick.
		setButton(BUTTON_NEGATIVE, Papaya.getString("btn_cancel"), (DialogInterface.OnClickListener) null);
	}

	public void configureWithJson(JSONObject ctx) {
		setTitle(NetUtils.getJsonString(ctx, "title", ""));
		input.setText(NetUtils.getJsonString(ctx, "text", ""));
		input.setHint(NetUtils.getJsonString(ctx, "hint", ""));
		// There is no default here, unlike the other dialogs: without a callback, Done only
		// closes.
		callback = NetUtils.getJsonString(ctx, "callback");
	}

	public void setWebView(PageView webView) {
		this.webView = webView;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (webView != null && !StringUtils.isEmpty(callback)) {
			// The text is escaped because it is placed inside single quotes.
			webView.callJSFunc("%s('%s')", callback, NetUtils.escapeJS(input.getText().toString()));
		}
	}
}
