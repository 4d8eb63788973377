package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvedex.Papaya;

/**
 * A user's avatar: the default avatar until the user's image is loaded.
 */
public class UserImageView extends LazyImageView {
	public UserImageView(Context context) {
		super(context);
		// The default shows at once, so the view is not blank while the user's image loads.
		setImageDrawable(Papaya.getBitmapDrawable("avatar_default"));
	}

	/**
	 * Views inflated from XML get the same default.
	 */
	public UserImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageDrawable(Papaya.getBitmapDrawable("avatar_default"));
	}
}
