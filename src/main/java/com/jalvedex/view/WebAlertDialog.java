package com.jalvedex.view;

import android.app.Activity;
import android.content.DialogInterface;

import com.jalvedex.Papaya;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.R;
import com.jalvedex.cache.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page's alert: {"title", "text", "icon": type, "buttons": [label, ...], "callback"}. Button
 * i of the list is the dialog button of web index i (negative, neutral, positive); a tap calls
 * back callback(i, viewId), onAlertTapped by default.
 */
public class WebAlertDialog extends CustomDialog implements JsonConfigurable, DialogInterface.OnClickListener {
	/**
	 * Order matters: entry i of the page's buttons array goes to slot i here, so at most three
	 * labels are used and any more are skipped.
	 */
	private static final int[] dialogButtons = { BUTTON_NEGATIVE, BUTTON_NEUTRAL, BUTTON_POSITIVE };
	private PageView webView;
	private String viewId = "";
	private String callback = "onAlertTapped";

	public WebAlertDialog(Activity activity) {
		super(activity);
		// Until a context lists buttons, there is one OK button in the negative slot; a buttons
		// list relabels that slot with its first entry.
		setButton(BUTTON_NEGATIVE, Papaya.getString("alert_button_ok"), this);
	}

	public void refreshWithCtx(JSONObject ctx) {
		setTitle(NetUtils.getJsonString(ctx, "title", ""));
		setText(NetUtils.getJsonString(ctx, "text", ""));
		setIcon(NetUtils.getJsonInt(ctx, "icon", 0));
		// A missing callback keeps the current one; an empty one turns the callback off, as
		// onClick checks.
		callback = NetUtils.getJsonString(ctx, "callback", callback);
		JSONArray buttons = NetUtils.getJsonArray(ctx, "buttons");
		// setButton never removes a slot, so a shorter list leaves labels from an earlier refresh
		// in place.
		for (int i = 0; buttons != null && i < buttons.length() && i < dialogButtons.length; i++) {
			setButton(dialogButtons[i], NetUtils.getJsonString(buttons, i), this);
		}
	}

	/**
	 * Icon types: 1 check, 2 warning, 3 help; any other shows no icon.
	 */
	@Override
	public void setIcon(int type) {
		String name = type == 1 ? "alert_icon_check" : type == 2 ? "alert_icon_warning" : type == 3 ? "alert_icon_help" : null;
		super.setIcon(name == null ? 0 : R.drawableID(name));
	}

	public void setText(String text) {
		setMessage(text);
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public void setWebView(PageView webView) {
		this.webView = webView;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (webView != null && !StringUtils.isEmpty(callback)) {
			// viewId is escaped because it is placed inside single quotes, and which is turned
			// back into the page's index.
			webView.callJSFunc("%s(%d, '%s')", callback, NetUtils.dialogButtonToWebIndex(which), NetUtils.escapeJS(viewId));
		}
	}
}
