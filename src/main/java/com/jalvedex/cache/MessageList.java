/*
 * Message history of one chat, capped at 200 entries: once an add or an insert takes the size past
 * 200, the element at index 0 is removed. It also keeps an unread counter; every change goes
 * through setUnread, which asks UnreadTracker to refresh.
 */
package com.jalvedex.cache;

import java.util.ArrayList;

// keeps at most 200 messages
public final class MessageList extends ArrayList<ChatMessage>
{

    public MessageList()
    {
    }

    @Override
    public final boolean add(ChatMessage message)
    {
        boolean added = super.add(message);
        // For example, the 201st add removes index 0, leaving the 200 newest messages.
        if(size() > 200)
            remove(0);
        return added;
    }

    public final int getUnread()
    {
        return unread;
    }

    public final void increaseUnread()
    {
        setUnread(unread + 1);
    }

    public final boolean insert(ChatMessage message)
    {
        super.add(0, message);
        if(size() > 200)
            remove(0);
        return true;
    }

    public final void removeAllMessages()
    {
        // Clearing also resets unread to zero, which triggers the tracker refresh.
        clear();
        setUnread(0);
    }

    public final void setUnread(int count)
    {
        unread = count;
        UnreadTracker.refreshUnread();
    }

    private int unread;
}
