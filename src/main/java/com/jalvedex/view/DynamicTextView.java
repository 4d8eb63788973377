package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view that the SDK's dialog layouts use for their titles.
 */
public class DynamicTextView extends TextView {
	public DynamicTextView(Context context) {
		super(context);
	}

	/**
	 * The AttributeSet constructor is the one layout inflation uses, so this view can be declared
	 * in XML.
	 */
	public DynamicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
