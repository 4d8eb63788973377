/*
 * Card for a member of a chat group, created and cached by ChatGroup.getUserCard; it is titled by
 * name, uses a generic avatar and is grayed out while state is 0.
 */
package com.jalvedex.cache;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

public final class GroupMemberCard extends ChatCard
{

    public GroupMemberCard()
    {
    }

    @Override
    public final Drawable getDefaultDrawable()
    {
        return Papaya.getBitmapDrawable("avatar_unknown");
    }

    @Override
    public final String getTimeLabel()
    {
        return null;
    }

    @Override
    public final String getTitle()
    {
        return name;
    }

    @Override
    public final boolean isGrayScaled()
    {
        return state == 0;
    }

    public String name;
    public int userID;
}
