/*
 * Private chat card that starts in state 1, is never grayed out, uses the generic unknown avatar
 * and shows the nickname as title without a time label.
 */
package com.jalvedex.cache;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

public final class PrivateChat extends ChatCard {
	public int sid;
	public int userId;
	public String nickname;

	public PrivateChat() {
		state = 1;
	}

	public final Drawable getDefaultDrawable() {
		return Papaya.getBitmapDrawable("avatar_unknown");
	}

	public final String getTimeLabel() {
		return null;
	}

	public final String getTitle() {
		return nickname;
	}

	public final boolean isGrayScaled() {
		return false;
	}
}
