/*
 * Redraws the chat screen for a card whenever that card reports a data change. The model must be a
 * ChatCard or the cast throws. refreshWithCard receives false as its second argument, and the
 * method returns false.
 */
package com.jalvedex.cache;

import com.jalvedex.chat.ChatActivity;

public final class ChatCardListener implements DataStateListener {
	private ChatActivity activity;
	
	public ChatCardListener(ChatActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onDataStateChanged(DataModel model) {
		ChatCard newCard = (ChatCard) model;
		activity.refreshWithCard(newCard, false);
		return false;
	}
}
