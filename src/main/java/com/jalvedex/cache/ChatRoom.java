/*
 * Chat card for a room. It holds the current user list and sets memberCount to the list size
 * whenever a user is added or removed. The title shows the name with the count and capacity, e.g.
 * "Lobby (3/50)". After logout the room is grayed out and its list is emptied, and memberCount
 * drops by one unless it is already 1 or less.
 */
package com.jalvedex.cache;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

public final class ChatRoom extends ChatCard
{

    public ChatRoom()
    {
        users = new CardListItem<ChatRoomUser>();
    }

    public final void addUser(ChatRoomUser chatRoomUser)
    {
        // Removing first means a user who is already present is replaced rather than duplicated;
        // the new entry goes at the end.
        removeUser(chatRoomUser.userID);
        users.add(chatRoomUser);
        memberCount = users.size();
    }

    public final ChatRoomUser findUser(int userID)
    {
        for(int i = 0; i < users.size(); i++)
        {
		    ChatRoomUser chatRoomUser = users.get(i);
            if(chatRoomUser.userID == userID)
                return chatRoomUser;
        }

        return null;
    }

    @Override
    public final Drawable getDefaultDrawable()
    {
        return Papaya.getBitmapDrawable("chatroom_default");
    }

    @Override
    public final String getTimeLabel()
    {
        return null;
    }

    @Override
    public final String getTitle()
    {
        return StringUtils.format("%s (%d/%d)", new Object[] {
            name, Integer.valueOf(memberCount), Integer.valueOf(maxMembers)
        });
    }

    @Override
    public final boolean isGrayScaled()
    {
        return state == 0;
    }

    public final void logout()
    {
        state = 0;
        users.clear();
        // The count is not reset to the empty list's size; it keeps the last count minus one, e.g.
        // 5 becomes 4.
        if(memberCount > 1)
            memberCount = -1 + memberCount;
    }

    public final ChatRoomUser removeUser(int userID)
    {
        ChatRoomUser chatRoomUser = null;

		int i = 0x0;
        do
        {
            if(i >= users.size())
                break;
            // Only the first entry with this id is removed; the method returns null when none
            // matches.
            if(users.get(i).userID == userID)
            {
                chatRoomUser = users.remove(i);
                break;
            }
            i++;
        } while(true);
        // Recomputed even when nothing was removed.
        memberCount = users.size();
        return chatRoomUser;
    }

    public CardListItem<ChatRoomUser> users;
    public int maxMembers;
    public int roomID;
    public int memberCount;
    public String name;
    public String roomKey;
}
