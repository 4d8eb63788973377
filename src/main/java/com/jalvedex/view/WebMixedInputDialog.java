package com.jalvedex.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalvedex.Papaya;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page's input form, created by id: {"title", "inputs": [{"hint", "text", "password"}, ...],
 * "buttons": [label, ...], "callback"}. A button calls back callback(index, values, viewId) with
 * the values as a JSON array, onMixedInputTapped by default.
 */
public class WebMixedInputDialog extends CustomDialog implements JsonConfigurable, DialogInterface.OnClickListener {
	/**
	 * Entry i of the page's buttons array goes to slot i here, so only the first three labels are
	 * used.
	 */
	private static final int[] dialogButtons = { BUTTON_NEGATIVE, BUTTON_NEUTRAL, BUTTON_POSITIVE };
	private String viewId;
	private PageView webView;
	private LinearLayout inputsView;
	private String callback = "onMixedInputTapped";

	public WebMixedInputDialog(Activity activity, String viewId, PageView webView) {
		super(activity);
		this.viewId = viewId;
		this.webView = webView;
		inputsView = new LinearLayout(activity);
		inputsView.setOrientation(LinearLayout.VERTICAL);
		setView(inputsView);
		setButton(BUTTON_NEGATIVE, Papaya.getString("alert_button_ok"), this);
	}

	public void refreshWithCtx(JSONObject ctx) {
		setTitle(NetUtils.getJsonString(ctx, "title", ""));
		// A missing callback keeps the current one, onMixedInputTapped unless an earlier context
		// changed it.
		callback = NetUtils.getJsonString(ctx, "callback", callback);
		// Old fields are dropped first, so the values in onClick match this context's inputs by
		// position.
		inputsView.removeAllViews();
		JSONArray inputs = NetUtils.getJsonArray(ctx, "inputs");
		for (int i = 0; inputs != null && i < inputs.length(); i++) {
			JSONObject input = NetUtils.getJsonObject(inputs, i);
			EditText editText = new EditText(getContext());
			editText.setHint(NetUtils.getJsonString(input, "hint", ""));
			editText.setText(NetUtils.getJsonString(input, "text", ""));
			// A null input entry is allowed; only "password": true hides the text.
			if (input != null && input.optBoolean("password")) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			inputsView.addView(editText);
		}
		JSONArray buttons = NetUtils.getJsonArray(ctx, "buttons");
		for (int i = 0; buttons != null && i < buttons.length() && i < dialogButtons.length; i++) {
			setButton(dialogButtons[i], NetUtils.getJsonString(buttons, i), this);
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		JSONArray values = new JSONArray();
		// The cast holds because refreshWithCtx adds only EditText views to inputsView; any other
		// view type here would fail it.
		for (int i = 0; i < inputsView.getChildCount(); i++) {
			values.put(((EditText) inputsView.getChildAt(i)).getText().toString());
		}
		if (webView != null && !StringUtils.isEmpty(callback)) {
			// The values go as one JSON text inside quotes, so the page must parse it: two fields
			// give the text of ["a","b"], escaped.
			webView.callJSFunc("%s(%d, '%s', '%s')", callback, NetUtils.dialogButtonToWebIndex(which),
					NetUtils.escapeJS(values.toString()), NetUtils.escapeJS(viewId));
		}
	}
}
