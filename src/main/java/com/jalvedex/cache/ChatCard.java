/*
 * Base for a chat participant or room. It holds presence state, block flags, an optional progress
 * bar and a MessageList that is created on the first message. The add methods append a message and
 * then add this card to the session's chatting list. The insert methods go through insertMessage,
 * which calls insert instead of add on both lists. An incoming chat message counts as unread only
 * while the chat is not active, and activating the chat resets the count to zero.
 */
package com.jalvedex.cache;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import com.jalvedex.Papaya;

import java.io.Serializable;

@SuppressWarnings("serial")
public abstract class ChatCard extends DataModelBase implements Serializable, Comparable<ChatCard> {
	/**
	 * getStateString reads 0 offline, 1 online, 2 idle and 3 busy; compareTo only tells 0 apart
	 * from any nonzero value.
	 */
	protected int state;
	public MessageList messages;
	private boolean chatActive = false;
	private boolean endLog = false;
	/**
	 * Stays -1 until setLogTime is called, and is passed unchanged to requestChatRecord.
	 */
	private long logTime = -1L;
	private boolean blocked = false;
	private boolean blockedMe = false;
	private ProgressBar progressBar = null;
	private int color = -1;
	
	/**
	 * An unknown state value gives an empty string, never null.
	 */
	public static String getStateString(int state) {
		String stateLabel = null;
		switch (state) {
			case 0:
				stateLabel = Papaya.getString("state_offline");
				break;
			case 1:
				stateLabel = Papaya.getString("state_online");
				break;
			case 2:
				stateLabel = Papaya.getString("state_idle");
				break;
			case 3:
				stateLabel = Papaya.getString("state_busy");
				break;
			default:
				stateLabel = "";
		}
		return stateLabel;
	}
	
	/**
	 * Message type codes used in this class: 1 system, 2 self, 3 chat, 4 admin. insert picks
	 * insertMessage over addMessage, and the admin message always has unicode 0.
	 */
	public ChatMessage addAdminMessage(CharSequence data, ChatCard attachment, long time, boolean insert) {
		if (insert) {
			ChatMessage message = new ChatMessage(4, attachment, data, 0, time);
			insertMessage(message);
			return message;
		} else {
			ChatMessage message = new ChatMessage(4, attachment, data, 0, time);
			addMessage(message);
			return message;
		}
	}

	public ChatMessage addChatMessage(CharSequence data, ChatCard from, int unicode, long time) {
		ChatMessage message = new ChatMessage(3, from, data, unicode, time);
		addMessage(message);
		// The unread count and the UnreadTracker are updated only when this chat is not the active
		// one.
		if (!chatActive) {
			if (messages != null) {
				messages.increaseUnread();
			}
			UnreadTracker.indicateUnread(from, data);
		}
		return message;
	}
	
	public void addMessage(ChatMessage msgItem) {
		if (messages == null) {
			messages = new MessageList();
		}
		messages.add(msgItem);
		// Every added message adds this card to the session chatting list again; whether that
		// creates duplicates depends on that list's add.
		Papaya.getSession().getChattings().add(this);
	}
	
	public ChatMessage addSelfMessage(CharSequence data, long time) {
		ChatMessage message = new ChatMessage(2, SessionManager.selfCard, data, 0, time);
		addMessage(message);
		return message;
	}
	
	public ChatMessage addSystemMessage(CharSequence data) {
		ChatMessage message = new ChatMessage(1, null, data, 0, 0L);
		addMessage(message);
		return message;
	}
	
	@Override
	public int compareTo(ChatCard another) {
		int result = 0;
		if (this == another) {
			result = 0;
		} else if (this.state == 0 && another.state != 0) {
			result = 1;
		} else if (this.state != 0 && another.state == 0) {
			result = -1;
		} else {
			String title = this.getTitle();
			String anotherTitle = another.getTitle();
			result = StringUtils.nullAsEmpty(title).compareTo(StringUtils.nullAsEmpty(anotherTitle));
		}
		return result;
	}
	
	public void dismissPB() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Uses logTime as last set, or -1 if it was never set.
	 */
	public void getChatRecord() {
		Papaya.getSession().requestChatRecord(this, logTime);
	}
	
	public int getColor() {
		return color;
	}
	
	public Drawable getDefaultDrawable() {
		return null;
	}
	
	public String getImageUrl() {
		return null;
	}
	
	public long getLogTime() {
		return logTime;
	}
	
	public int getState() {
		return state;
	}
	
	public CharSequence getSubtitle() {
		return null;
	}
	
	public abstract String getTimeLabel();
	
	public abstract String getTitle();

	public ChatMessage insertChatMessage(CharSequence data, ChatCard from, int unicode, long time) {
		ChatMessage chatMsgItem = new ChatMessage(3, from, data, unicode, time);
		insertMessage(chatMsgItem);
		return chatMsgItem;
	}
	
	public void insertMessage(ChatMessage msgItem) {
		if (messages == null) {
			messages = new MessageList();
		}
		messages.insert(msgItem);
		Papaya.getSession().getChattings().insert(this);
	}
	
	public ChatMessage insertSelfMessage(CharSequence data, long time) {
		ChatMessage message = new ChatMessage(2, SessionManager.selfCard, data, 0, time);
		insertMessage(message);
		return message;
	}
	
	public ChatMessage insertSystemMessage(CharSequence data) {
		ChatMessage message = new ChatMessage(1, null, data, 0, 0L);
		insertMessage(message);
		return message;
	}
	
	public boolean isBlocked() {
		return blocked;
	}
	
	public boolean isBlockedMe() {
		return blockedMe;
	}
	
	public boolean isChatActive() {
		return chatActive;
	}
	
	public boolean isEndLog() {
		return endLog;
	}

	public abstract boolean isGrayScaled();
	
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}
	
	public void setBlockedMe(boolean blockedMe) {
		this.blockedMe = blockedMe;
	}
	
	public void setChatActive(boolean chatActive) {
		this.chatActive = chatActive;
		// Activating the chat clears the unread count, while deactivating it leaves the count
		// unchanged.
		if (chatActive && messages != null) {
			messages.setUnread(0);
		}
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public void setEndLog(boolean endLog) {
		this.endLog = endLog;
	}
	
	public void setLogTime(long logTime) {
		this.logTime = logTime;
	}
	
	public void setPb(ProgressBar pb) {
		progressBar = pb;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public void showPB() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}
}
