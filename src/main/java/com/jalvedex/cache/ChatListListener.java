/*
 * Keeps the chat screen's active card in step with the chatting list whenever the list changes. An
 * empty list is ignored. Otherwise the first card becomes active if none is set, the active chat
 * is closed if its card has left the list, and in every other case the chatting bar is redrawn.
 */
package com.jalvedex.cache;

import com.jalvedex.chat.ChatActivity;

public final class ChatListListener implements DataStateListener {
	private ChatActivity activity;
	
	public ChatListListener(ChatActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onDataStateChanged(DataModel model) {
		ChattingList list = (ChattingList) model;
		if (list.size() != 0) {
			if (activity.activeCard == null) {
				activity.activeCard = list.get(0);
			}
			if (!list.contains(activity.activeCard)) {
				activity.closeActiveChat();
			} else {
				activity.refreshChattingBar(list);
			}
		}
		return false;
	}
}
