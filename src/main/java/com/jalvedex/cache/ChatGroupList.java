/*
 * List of the user's chat groups, named from a string resource, with a reserved group header and
 * two actions: create (id 0) and search (id 1). findByGroupID scans linearly on groupID and
 * returns the first match or null.
 */
package com.jalvedex.cache;

import com.jalvedex.Papaya;
import com.jalvedex.view.Action;

import java.util.ArrayList;

public final class ChatGroupList extends CardListItem<ChatGroup>
{

    public ChatGroupList()
    {
        setName(Papaya.getString("friend_chatgroup"));
        setReserveGroupHeader(true);
        actions = new ArrayList<Action>();
        actions.add(new Action(0, null, Papaya.getString("create")));
        actions.add(new Action(1, null, Papaya.getString("search")));
    }

    public final ChatGroup findByGroupID(int groupID)
    {
        for(int i = 0; i < items.size(); i++)
        {
		    ChatGroup chatGroup = items.get(i);
            if(chatGroup.groupID == groupID)
                return chatGroup;
        }

        return null;
    }
}
