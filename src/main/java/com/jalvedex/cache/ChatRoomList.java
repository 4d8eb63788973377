/*
 * List of chat rooms, named from a string resource, with a reserved group header; findByRoomID
 * scans linearly and returns the first match or null.
 */
package com.jalvedex.cache;

import com.jalvedex.Papaya;

public final class ChatRoomList extends CardListItem<ChatRoom>
{

    public ChatRoomList()
    {
        setName(Papaya.getString("chatroom"));
        setReserveGroupHeader(true);
    }

    public final ChatRoom findByRoomID(int roomID)
    {
        for(int i = 0; i < items.size(); i++)
        {
		    ChatRoom chatRoom = items.get(i);
            if(chatRoom.roomID == roomID)
                return chatRoom;
        }

        return null;
    }
}
