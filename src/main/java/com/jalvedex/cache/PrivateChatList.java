/*
 * Private chats with a linear lookup by sid returning the first match or null.
 */
package com.jalvedex.cache;

public final class PrivateChatList extends CardListItem<PrivateChat> {
	public final PrivateChat findBySID(int sid) {
		for (int i = 0; i < items.size(); i++) {
			PrivateChat chat = items.get(i);
			if (chat.sid == sid)
				return chat;
		}
		return null;
	}
}
