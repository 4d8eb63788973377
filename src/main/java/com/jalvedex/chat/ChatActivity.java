package com.jalvedex.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.cache.ChatActionListener;
import com.jalvedex.cache.ChatCard;
import com.jalvedex.cache.ChatCardListener;
import com.jalvedex.cache.ChatDialogActionListener;
import com.jalvedex.cache.ChatGroup;
import com.jalvedex.cache.ChatListListener;
import com.jalvedex.cache.ChatRoom;
import com.jalvedex.cache.ChatRoomUser;
import com.jalvedex.cache.ChattingList;
import com.jalvedex.cache.EmoticonSelectListener;
import com.jalvedex.cache.FriendsListAdapter;
import com.jalvedex.cache.MessageAdapter;
import com.jalvedex.cache.PrivateChat;
import com.jalvedex.cache.UserCard;
import com.jalvedex.cache.R;
import com.jalvedex.cache.SessionManager;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.view.Action;
import com.jalvedex.view.ActionsImageButton;
import com.jalvedex.view.BadgeView;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.EmoticonPanelView;
import com.jalvedex.view.PausableAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen: the messages of one open chat, an input to answer, and arrows to page through
 * the session's open chats. The "active" extra is the index of the chat to show first; started
 * without it, the screen shows the friends list (the session's lists of chats), whose rows open chats.
 * Dialogs: 0 emoticons, 2 the users of a chat room, 3 and 4 leaving a group (as its admin or as a
 * member), 5 blocking or unblocking a friend, 7 the friend blocks this user.
 */
public class ChatActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
	/** Set when a chat changed under the screen (blocked, group left); handed to the pages as refreshChat. */
	public static boolean needRefresh = false;
	/** Read and cleared by the pages, which then reload their chat lists. */
	public static boolean refreshChat = false;
	/**
	 * Matched in onActivityResult to tell the gallery's answer apart.
	 */
	private static final int REQUEST_PHOTO = 1;

	public ChatCard activeCard;
	public ChatCard currentChat;
	public EditText inputField;
	private boolean resumed;
	private ChattingList chattings;
	private MessageAdapter adapter;
	private PausableAdapter shownAdapter;
	private TextView titleView;
	private View previousButton;
	private View nextButton;
	private View emoticonButton;
	private View photoButton;
	private BadgeView unreadBadge;
	private ProgressBar recordProgress;
	private ActionsImageButton actionsButton;
	private ActionsImageButton userActionsButton;
	private ListView roomUserList;
	/**
	 * Filled in onPrepareDialog. Its positions match the rows of roomUserList, which the click
	 * handler relies on.
	 */
	private final ArrayList<ChatRoomUser> roomUsers = new ArrayList<ChatRoomUser>();
	// The cards hold their monitors weakly: these fields keep them alive.
	private ChatCardListener cardListener;
	private ChatListListener listListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		if (getIntent().getBooleanExtra("no_title", false))
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		chattings = Papaya.getSession().getChattings();
		// The friends branch sets only shownAdapter and chattings. The chat views, listeners and
		// currentChat stay null, so code reached from this screen must guard them.
		if (!getIntent().hasExtra("active")) {
			setContentView(R.layoutID("friends"));
			FriendsListAdapter friends = new FriendsListAdapter(this);
			ExpandableListView list = ThreadUtils.find(this, "friends_list");
			list.setAdapter(friends);
			list.setOnChildClickListener(friends);
			shownAdapter = friends;
			return;
		}
		setContentView(R.layoutID("chats"));
		titleView = ThreadUtils.find(this, "chat_title");
		previousButton = ThreadUtils.find(this, "previous");
		nextButton = ThreadUtils.find(this, "next");
		emoticonButton = ThreadUtils.find(this, "emoticon");
		photoButton = ThreadUtils.find(this, "photo");
		unreadBadge = ThreadUtils.find(this, "unread");
		recordProgress = ThreadUtils.find(this, "record_progress");
		actionsButton = ThreadUtils.find(this, "actions");
		inputField = ThreadUtils.find(this, "input");
		// All five views must exist in the "chats" layout.
		for (View button : new View[] { previousButton, nextButton, emoticonButton, photoButton, actionsButton })
			button.setOnClickListener(this);
		actionsButton.setDelegate(new ChatActionListener(this));
		inputField.setOnEditorActionListener(this);
		userActionsButton = new ActionsImageButton(this);
		userActionsButton.setDelegate(new ChatDialogActionListener(this));
		// shownAdapter gives onResume and onPause one adapter to pause in either layout.
		shownAdapter = adapter = new MessageAdapter(this);
		((ListView) ThreadUtils.find(this, "messages")).setAdapter(adapter);

		// Created before refreshWithCard, which registers cardListener on the first card.
		cardListener = new ChatCardListener(this);
		listListener = new ChatListListener(this);
		int active = getIntent().getIntExtra("active", 0);
		// No open chats ends the screen. An active index out of range falls back to the first
		// chat.
		if (chattings.size() == 0)
			finish();
		else
			refreshWithCard(chattings.get(active >= 0 && active < chattings.size() ? active : 0), true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		shownAdapter.setPaused(false);
		if (currentChat != null) {
			// currentChat is null on the friends screen, so only a chat screen marks its chat
			// active.
			currentChat.setChatActive(true);
			// Only the screen that shows follows the open chats (and joins a room it comes to):
			// it catches up with what changed while it was hidden.
			chattings.registerMonitor(listListener);
			listListener.onDataStateChanged(chattings);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		shownAdapter.setPaused(true);
		if (currentChat != null)
			currentChat.setChatActive(false);
		// Unregistered on every pause, even when onResume did not register it.
		chattings.unregisterMonitor(listListener);
		// needRefresh becomes refreshChat only when this screen stops showing, so the pages reload
		// once it is hidden.
		if (needRefresh) {
			needRefresh = false;
			refreshChat = true;
		}
	}

	@Override
	protected void onDestroy() {
		if (currentChat != null) {
			currentChat.unregisterMonitor(cardListener);
			// Detaches this screen's progress bar from the card, which outlives the screen.
			currentChat.setPb(null);
		}
		super.onDestroy();
	}

	/**
	 * Shows the card. A card newly shown starts to be monitored, and with loadHistory a chat room
	 * not joined yet is joined (command 27), any other chat asks for its next older page of
	 * history until the history ends.
	 */
	public void refreshWithCard(ChatCard card, boolean loadHistory) {
		if (card == null)
			return;
		// For the card already shown, only the content below is refreshed. The listener and
		// progress bar stay registered once.
		if (card != currentChat) {
			if (currentChat != null) {
				currentChat.unregisterMonitor(cardListener);
				currentChat.setChatActive(false);
				currentChat.setPb(null);
			}
			currentChat = card;
			card.registerMonitor(cardListener);
			card.setPb(recordProgress);
			// Active only while the screen is resumed. A card shown from onCreate becomes active
			// in onResume.
			card.setChatActive(resumed);
		}
		// activeCard is set equal to currentChat before refreshChattingBar runs, so that call does
		// not come back here.
		activeCard = card;
		titleView.setText(card.getTitle());
		adapter.refreshWithCard(card);
		if (loadHistory) {
			// A room in state 0 has not been joined yet, and joining takes the place of loading
			// history.
			if (card instanceof ChatRoom && card.getState() == 0)
				Papaya.send(27, Integer.valueOf(((ChatRoom) card).roomID));
			else if (!card.isEndLog())
				card.getChatRecord();
		}
		refreshChattingBar(chattings);
	}

	/**
	 * Shows the active card if it isn't shown yet, then where it stands among the open chats and
	 * the unread count of the others.
	 */
	public void refreshChattingBar(ChattingList list) {
		// A caller can change activeCard and call this to switch to that chat.
		if (activeCard != null && activeCard != currentChat) {
			refreshWithCard(activeCard, true);
			return;
		}
		// indexOf gives -1 when the shown chat is not in the list, which disables both arrows.
		int index = list.indexOf(currentChat);
		previousButton.setEnabled(index > 0);
		nextButton.setEnabled(index >= 0 && index < list.size() - 1);
		int unread = 0;
		for (int i = 0; i < list.size(); i++) {
			ChatCard card = list.get(i);
			// The shown chat is left out, so the badge counts only the other chats.
			if (card != currentChat && card.messages != null)
				unread += card.messages.getUnread();
		}
		unreadBadge.setBadgeValue(unread > 0 ? String.valueOf(unread) : null);
	}

	/**
	 * Closes the shown chat and shows a neighbour, or ends the screen with the last chat.
	 */
	public void closeActiveChat() {
		ChatCard card = activeCard;
		if (card == null)
			return;
		// The index is taken before removal, so the chat that moves into that position is shown.
		// Example: closing C in A, B, C gives min(2, 1) = 1, which is B. Closing A shows B.
		int index = Math.max(chattings.indexOf(card), 0);
		chattings.remove(card);
		card.unregisterMonitor(cardListener);
		card.setChatActive(false);
		card.setPb(null);
		// With both cleared, refreshWithCard treats the neighbour as a new card and registers it.
		activeCard = null;
		currentChat = null;
		if (chattings.size() == 0)
			finish();
		else
			refreshWithCard(chattings.get(Math.min(index, chattings.size() - 1)), true);
		// Fired after the switch, so monitors see the list without the closed chat.
		chattings.fireDataStateChanged();
		Papaya.getSession().fireDataStateChanged();
	}

	/**
	 * Sends the input as a message of the shown chat; blank input sends nothing. Rooms and private
	 * chats show the sent message at once, the others when the server echoes it (command 11).
	 */
	public void sendMessage() {
		String text = inputField.getText().toString();
		if (currentChat == null || text.trim().length() == 0)
			return;
		// One timestamp for the sent message and its local copy.
		long time = System.currentTimeMillis();
		Papaya.getSession().sendChatMessage(currentChat, text, time);
		if (currentChat instanceof ChatRoom || currentChat instanceof PrivateChat) {
			currentChat.addSelfMessage(text, time);
			currentChat.fireDataStateChanged();
		}
		// Cleared only after sending, so blank input stays in the field.
		inputField.setText("");
	}

	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Any editor action sends, including the Enter key. Returning true consumes the event.
		sendMessage();
		return true;
	}

	public void onClick(View view) {
		if (view == previousButton || view == nextButton) {
			// When the shown chat is not in the list, "next" gives index 0 and shows the first
			// chat, and "previous" does nothing.
			int index = chattings.indexOf(currentChat) + (view == nextButton ? 1 : -1);
			if (index >= 0 && index < chattings.size())
				refreshWithCard(chattings.get(index), true);
		} else if (view == actionsButton) {
			// Rebuilt on every click, because the block state and the white list can change
			// between clicks.
			actionsButton.setActions(buildActions(currentChat));
			actionsButton.showActions();
		} else if (view == emoticonButton) {
			showDialog(0);
		} else if (view == photoButton) {
			ThreadUtils.startGalleryActivity(this, REQUEST_PHOTO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or an answer that comes after the chat was closed, sends nothing.
		if (requestCode != REQUEST_PHOTO || resultCode != RESULT_OK || data == null || currentChat == null)
			return;
		Bitmap bitmap = ThreadUtils.createScaledBitmap(getContentResolver(), data.getData(), 480, 480, true);
		byte[] photo = ThreadUtils.compressBitmap(bitmap, Bitmap.CompressFormat.JPEG, 80);
		// A null result sends nothing.
		if (photo != null)
			Papaya.getSession().sendPhoto(currentChat, photo, "photo.jpg");
	}

	/**
	 * The chat menu of ChatActionListener: what the card's kind allows, and closing.
	 */
	private List<Action> buildActions(ChatCard card) {
		ArrayList<Action> actions = new ArrayList<Action>();
		if (card instanceof UserCard) {
			actions.add(action(1, "action_visit_home"));
			// Both labels share id 3. The label follows the block state at the time of the click.
			actions.add(action(3, card.isBlocked() ? "chat_unblock" : "chat_block"));
		} else if (card instanceof ChatRoom) {
			actions.add(action(5, "action_chatroom_users"));
			actions.add(action(6, "action_disallow_private_chat"));
			// A room lists both 6 and 7, while a private chat lists only the one that applies.
			actions.add(action(7, "action_allow_private_chat"));
		} else if (card instanceof PrivateChat) {
			boolean allowed = Papaya.getSession().getPrivateChatWhiteList().contains(Integer.valueOf(((PrivateChat) card).userId));
			actions.add(allowed ? action(6, "action_disallow_private_chat") : action(7, "action_allow_private_chat"));
		} else if (card instanceof ChatGroup) {
			ChatGroup group = (ChatGroup) card;
			if (group.isAdmin)
				actions.add(action(9, "action_chatgroup_manage"));
			// Bit 0 of flags picks 12 over 11.
			actions.add((group.flags & 1) != 0 ? action(12, "action_chatgroup_unblock") : action(11, "action_chatgroup_block"));
			actions.add(group.isAdmin ? action(10, "action_chatgroup_admin_leave") : action(8, "action_chatgroup_leave"));
		}
		// Close, id 0, is always the last action, whatever the kind of card.
		actions.add(action(0, "close"));
		return actions;
	}

	private static Action action(int id, String labelName) {
		return new Action(id, null, Papaya.getString(labelName));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android creates each dialog once per id and reuses it. What changes from one showing to
		// the next is set in onPrepareDialog.
		if (id == 0) {
			EmoticonPanelView panel = new EmoticonPanelView(this);
			panel.setDelegate(new EmoticonSelectListener(this));
			CustomDialog dialog = new CustomDialog(this);
			dialog.setTitle(Papaya.getString("selemoticon"));
			dialog.setView(panel);
			return dialog;
		}
		if (id == 2) {
			// Kept in a field, because onPrepareDialog sets its adapter on every showing.
			roomUserList = new ListView(this);
			roomUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
					ChatRoomUser user = roomUsers.get(position);
					// Tapping your own row does nothing.
					if (user.userID == SessionManager.selfCard.getUserID())
						return;
					// payload tells ChatDialogActionListener which user the chosen action is for.
					userActionsButton.payload = user;
					List<Action> actions = new ArrayList<Action>();
					actions.add(action(1, "action_visit_home"));
					actions.add(action(2, "action_private_chat"));
					actions.add(action(4, "action_kick"));
					userActionsButton.setActions(actions);
					userActionsButton.showActions();
				}
			});
			CustomDialog dialog = new CustomDialog(this);
			dialog.setTitle(Papaya.getString("action_chatroom_users"));
			dialog.setView(roomUserList);
			return dialog;
		}
		// The message built here is replaced in onPrepareDialog on every showing, because the
		// shown chat may change in between.
		CustomDialog.Builder builder = new CustomDialog.Builder(this).setMessage(dialogMessage(id));
		if (id == 7)
			return builder.setPositiveButton(Papaya.getString("alert_button_ok"), null).create();
		// Any other id creates no dialog.
		if (id != 3 && id != 4 && id != 5)
			return null;
		final int dialogId = id;
		return builder.setPositiveButton(Papaya.getString("confirm"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// currentChat is read at click time, so the action applies to the chat shown then.
				// Dialogs 3 and 4 both send 303 with the group id, and a chat that is not a group
				// sends nothing.
				if (dialogId == 5)
					Papaya.getSession().blockUser(currentChat);
				else if (currentChat instanceof ChatGroup)
					Papaya.send(303, Integer.valueOf(((ChatGroup) currentChat).groupID));
			}
		}).setNegativeButton(Papaya.getString("btn_cancel"), null).create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 0 needs nothing per showing, 2 refills its list, and every other id gets its
		// message rebuilt.
		if (id == 2) {
			roomUsers.clear();
			ArrayList<String> labels = new ArrayList<String>();
			if (currentChat instanceof ChatRoom) {
				// A snapshot, so the positions stay fixed while the dialog is open.
				roomUsers.addAll(((ChatRoom) currentChat).users.toList());
				for (ChatRoomUser user : roomUsers) {
					String label = user.nickname;
					// Your own row is marked "you". The friend mark is added only to other users.
					if (user.userID == SessionManager.selfCard.getUserID())
						label += " " + Papaya.getString("label_chatroom_user_list_you");
					else if (user.isFriend)
						label += " " + Papaya.getString("label_chatroom_user_list_friend");
					labels.add(label);
				}
			}
			roomUserList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		} else if (id != 0) {
			((CustomDialog) dialog).setMessage(dialogMessage(id));
		}
	}

	private String dialogMessage(int id) {
		String title = currentChat == null ? "" : currentChat.getTitle();
		switch (id) {
		case 3:
			return Papaya.getString("alert_chatgroup_admin_leave_confirm");
		case 4:
			return Papaya.getString("alert_chatgroup_leave_confirm");
		case 5:
			// The text follows the block state when the dialog is shown, with the chat title
			// filled in.
			return StringUtils.format(Papaya.getString(currentChat != null && currentChat.isBlocked() ? "chat_unblock_sb" : "chat_block_sb"), title);
		default:
			// Covers dialog 7.
			return StringUtils.format(Papaya.getString("chat_blockme"), title);
		}
	}
}
