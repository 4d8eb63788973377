package com.jalvedex.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page's menu: {"items": [{"text": ..., "action": ...}, ...]}, one item a row. A tap runs
 * the item's action, or calls back onMenuTapped(menuId, index).
 */
public class WebMenuView extends LinearLayout implements JsonConfigurable {
	private String menuId;
	private PageView webView;

	public WebMenuView(Activity activity, String menuId, AbsoluteLayout.LayoutParams params) {
		super(activity);
		this.menuId = menuId;
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(params);
	}

	public void refreshWithCtx(JSONObject ctx) {
		// Each refresh rebuilds every row, so no rows are left from an earlier context.
		removeAllViews();
		JSONArray items = NetUtils.getJsonArray(ctx, "items");
		for (int i = 0; items != null && i < items.length(); i++) {
			final int index = i;
			// item is kept for the listener and its action is read at tap time.
			final JSONObject item = NetUtils.getJsonObject(items, i);
			Button view = new Button(getContext());
			view.setText(NetUtils.getJsonString(item, "text"));
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Taps before setWebView do nothing.
					if (webView != null) {
						String action = NetUtils.getJsonString(item, "action");
						if (!StringUtils.isEmpty(action)) {
							webView.callJS(action);
						} else {
							// index counts rows from 0, in the order of items.
							webView.callJSFunc("onMenuTapped('%s', %d)", NetUtils.escapeJS(menuId), index);
						}
					}
				}
			});
			addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Shrinks the menu's height to its items, keeping its place and width.
	 */
	public void pack() {
		ViewGroup.LayoutParams params = getLayoutParams();
		// Params of any other type are left as they are.
		if (params instanceof AbsoluteLayout.LayoutParams) {
			AbsoluteLayout.LayoutParams frame = (AbsoluteLayout.LayoutParams) params;
			// A new params object is set, not changed in place, because setLayoutParams is what
			// requests a new layout.
			setLayoutParams(new AbsoluteLayout.LayoutParams(frame.width, ViewGroup.LayoutParams.WRAP_CONTENT, frame.x, frame.y));
		}
	}

	public void setWebView(PageView webView) {
		this.webView = webView;
	}
}
