package com.jalvedex.view;

import android.app.Activity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalvedex.cache.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A row of buttons configured by the page: {"buttons": [{"text": ..., "action": ...}, ...],
 * "active": index}. A tap goes to the delegate with the button's index and JSON.
 */
public class HorizontalBar extends LinearLayout implements JsonConfigurable {

	public interface Delegate {
		void barButtonClicked(HorizontalBar bar, int index, JSONObject button);
	}

	private Delegate delegate;
	private String viewId;

	public HorizontalBar(Activity activity, AbsoluteLayout.LayoutParams params) {
		super(activity);
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(params);
	}

	public void refreshWithCtx(JSONObject ctx) {
		removeAllViews();
		JSONArray buttons = NetUtils.getJsonArray(ctx, "buttons");
		// A missing "buttons" array leaves the bar empty.
		for (int i = 0; buttons != null && i < buttons.length(); i++) {
			final int index = i;
			final JSONObject button = NetUtils.getJsonObject(buttons, i);
			Button view = new Button(getContext());
			view.setText(NetUtils.getJsonString(button, "text"));
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The tapped button is marked active before the delegate hears of it.
					setActiveButton(index);
					if (delegate != null) {
						delegate.barButtonClicked(HorizontalBar.this, index, button);
					}
				}
			});
			// Width 0 with weight 1 gives every button an equal share of the row.
			addView(view, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Default -1 marks no button active.
		setActiveButton(NetUtils.getJsonInt(ctx, "active", -1));
	}

	public void setActiveButton(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}
}
