/*
 * Card for one person in a chat room, titled by nickname. Its subtitle is worked out on each call
 * from the session's private chat white list: the allow label if the user's id is in the list,
 * disallow otherwise. It therefore changes as ChatActionListener and ChatDialogActionListener edit
 * that list.
 */
package com.jalvedex.cache;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

public final class ChatRoomUser extends ChatCard
{

    public ChatRoomUser()
    {
    }

    @Override
    public final Drawable getDefaultDrawable()
    {
        return Papaya.getBitmapDrawable("avatar_unknown");
    }

    @Override
    public final CharSequence getSubtitle()
    {
        return Papaya.getSession().getPrivateChatWhiteList().contains(Integer.valueOf(userID)) ?
            Papaya.getString("allow") : Papaya.getString("disallow");
    }

    @Override
    public final String getTimeLabel()
    {
        return null;
    }

    @Override
    public final String getTitle()
    {
        return nickname;
    }

    @Override
    public final boolean isGrayScaled()
    {
        return false;
    }

    public boolean isFriend;
    public boolean isSelected;
    public String nickname;

    /**
     * Used by ChatDialogActionListener to find an existing private chat through findBySID.
     */
    public int sid;
    public int userID;
}
