/*
 * IM user shown as a chat card: nickname as title, status text as subtitle, no time label, grayed
 * while state is 0.
 */
package com.jalvedex.cache;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

public final class IMUser extends ChatCard {
    public IMAccount account;
    public String nickname;
    /**
     * 账户
     */
    public String userName;
    public String statusText;
    public String detail;

    @Override
    public final Drawable getDefaultDrawable() {
        // The picture comes from the owning account's face id, so account must be set first, as
        // IMAccount.getIMUser does.
        return Papaya.getBitmapDrawable("im_face_" + account.faceId);
    }

    @Override
    public final CharSequence getSubtitle() {
        return statusText;
    }

    @Override
    public final String getTimeLabel() {
        return null;
    }

    @Override
    public final String getTitle() {
        return nickname;
    }

    @Override
    public final boolean isGrayScaled() {
        return state == 0;
    }
}
