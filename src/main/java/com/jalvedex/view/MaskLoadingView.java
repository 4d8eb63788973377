package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.cache.ThreadUtils;

/**
 * A loading box over its parent. Style 1 dims what is under it, style 0 leaves it clear; position
 * 0 puts the box in the centre, 1 at the top and 2 at the bottom.
 */
public class MaskLoadingView extends FrameLayout implements ViewControl {

	/**
	 * The box itself: a spinner and a text, "loading" by default.
	 */
	public static class LoadingView extends LinearLayout {
		private TextView textView;

		public LoadingView(Context context) {
			super(context);
			int padding = ThreadUtils.rp(context, 10);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(padding, padding, padding, padding);
			// 0xcc alpha is 204 of 255, about 80% opaque black behind the spinner.
			setBackgroundColor(0xcc000000);
			addView(new ProgressBar(context));
			textView = new TextView(context);
			textView.setTextColor(Color.WHITE);
			textView.setPadding(padding, 0, 0, 0);
			textView.setText(Papaya.getString("web_loading"));
			addView(textView);
		}

		public TextView getTextView() {
			return textView;
		}
	}

	private LoadingView loadingView;

	public MaskLoadingView(Context context, int style, int position) {
		super(context);
		if (style == 1) {
			// 0x66 alpha is 102 of 255, about 40% black over the parent. Any style other than 1
			// leaves the mask transparent.
			setBackgroundColor(0x66000000);
		}
		// Being clickable, the mask takes the touches meant for the views under it while it is
		// shown.
		setClickable(true);
		loadingView = new LoadingView(context);
		// Any position other than 1 or 2 centres the box.
		int gravity = position == 1 ? Gravity.TOP : position == 2 ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
		addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_HORIZONTAL));
	}

	public LoadingView getLoadingView() {
		return loadingView;
	}

	public void hide(boolean animated) {
		// The animated flag is not used; the view is removed at once.
		ThreadUtils.removeFromSuperView(this);
	}

	/**
	 * Covers the whole parent; in an absolute layout the view's frame, when set, is kept.
	 */
	public void showInView(ViewGroup parent, boolean animated) {
		// If the view is already in this parent, it is only made visible again.
		if (parent != null && getParent() != parent) {
			// An AbsoluteLayout needs its own LayoutParams; these place the view at 0,0 and fill
			// the parent.
			if (parent instanceof AbsoluteLayout && !(getLayoutParams() instanceof AbsoluteLayout.LayoutParams)) {
				setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
			} else if (getLayoutParams() == null) {
				setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			ThreadUtils.addView(parent, this, true);
		}
		setVisibility(View.VISIBLE);
	}
}
