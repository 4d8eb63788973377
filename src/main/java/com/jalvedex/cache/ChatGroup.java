/*
 * Chat card for a group. Its title is the group name and its subtitle is either an administrator
 * label or the description; it has no time label and is never grayed out. It also hands out a
 * GroupMemberCard per user id, cached through weak references. A card is reused while something
 * else still holds it and rebuilt after it has been collected.
 */
package com.jalvedex.cache;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.jalvedex.Papaya;

import java.lang.ref.WeakReference;

public final class ChatGroup extends ChatCard
{

    public ChatGroup()
    {
        expanded = false;
        // A new group starts in state 1, the same state given to new member cards in getUserCard.
        state = 1;
    }

    @Override
    public final Drawable getDefaultDrawable()
    {
        return Papaya.getDrawable("chatgroup_default_1");
    }

    @Override
    public final CharSequence getSubtitle()
    {
        return isAdmin ? Papaya.getString("administrator") : description;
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

    // member cards are cached weakly per user id
    public final GroupMemberCard getUserCard(int userID, String nickname)
    {
        if(userCards == null)
            userCards = new SparseArray<WeakReference<GroupMemberCard>>();
        WeakReference<GroupMemberCard> weakReference = 
		    userCards.get(userID);
        GroupMemberCard groupMemberCard = null;
        if(weakReference != null)
        {
            groupMemberCard = weakReference.get();
            // A reference whose card was collected is dropped, so the slot can be refilled below.
            if(groupMemberCard == null)
                userCards.remove(userID);
        }
        if(groupMemberCard == null)
        {
            groupMemberCard = new GroupMemberCard();
            groupMemberCard.userID = userID;
            groupMemberCard.name = nickname;
            groupMemberCard.state = 1;
            userCards.put(userID, new WeakReference<GroupMemberCard>(groupMemberCard));
        }
        // The nickname is reapplied even to a cached card, so a renamed member shows the latest
        // name.
        groupMemberCard.name = nickname;
        return groupMemberCard;
    }

    @Override
    public final boolean isGrayScaled()
    {
        return false;
    }

    public boolean expanded;
    /**
     * Changed by ChatActionListener actions 11 and 12 through StringUtils.bitSet.
     */
    public int flags;
    public int groupID;
    public boolean joinable;
    public int maxMembers;
    public boolean pendingName;
    public boolean isAdmin;
    public String name;
    public String description;
    /**
     * Created on the first getUserCard call and keyed by user id.
     */
    private SparseArray<WeakReference<GroupMemberCard>> userCards;
}
