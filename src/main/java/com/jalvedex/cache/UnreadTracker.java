package com.jalvedex.cache;

import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.chat.ChatActivity;

/**
 * Shows what is unread in the open chats: the sum of their unread counts as the badge of the
 * friends tab, where the chats live.
 */
public final class UnreadTracker {
	private UnreadTracker() {
	}

	/**
	 * A message came to a chat that is not the one shown. Outside the chat screen SessionManager
	 * already toasts a friend's message, so the toast here is for a chat screen that shows another
	 * chat.
	 */
	public static void indicateUnread(ChatCard from, CharSequence data) {
		if (from != null && AppNavigator.getActiveActivity() instanceof ChatActivity)
			ThreadUtils.showToast(StringUtils.format("%s : %s", from.getTitle(), data), Toast.LENGTH_SHORT);
	}

	/**
	 * Sets the "friends" badge to the total unread count, or clears it when nothing is unread.
	 */
	public static void refreshUnread() {
		SessionManager session = Papaya.getSession();
		TabBadgeValues badges = Papaya.getTabBadgeValues();
		// Nothing to update before a session and the badge values exist.
		if (session == null || badges == null)
			return;
		ChattingList chattings = session.getChattings();
		int unread = 0;
		for (int i = 0; i < chattings.size(); i++) {
			MessageList messages = chattings.get(i).messages;
			// A chat without a message list counts as zero unread.
			if (messages != null)
				unread += messages.getUnread();
		}
		// Null rather than "0", so no badge shows once everything is read.
		badges.setLabel("friends", unread > 0 ? String.valueOf(unread) : null);
		// setLabel does not notify, so the tabs see the new value only after this call.
		badges.fireDataStateChanged();
	}
}
