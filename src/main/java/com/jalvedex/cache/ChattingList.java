package com.jalvedex.cache;

import com.jalvedex.Papaya;

/**
 * The open chats, in the order the chat screen pages through them. Its section is shown only
 * while a chat is open.
 */
public final class ChattingList extends CardListItem<ChatCard> {
	public ChattingList() {
		setName(Papaya.getString("chattingnow"));
		setReserveGroupHeader(false);
	}
}
