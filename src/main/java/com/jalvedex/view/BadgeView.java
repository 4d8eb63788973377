package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A count shown on a badge; it hides when the value is empty.
 */
public class BadgeView extends TextView {
	public BadgeView(Context context) {
		super(context);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBadgeValue(String value) {
		setText(value);
		// Only null or "" hide the badge; "0" is still shown.
		setVisibility(value == null || value.length() == 0 ? View.GONE : View.VISIBLE);
	}
}
