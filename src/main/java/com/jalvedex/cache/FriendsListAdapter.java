/*
 * Feeds an ExpandableListView with the session's card lists as groups and their ChatCards as
 * children, showing only lists whose section header is visible. It registers with the session as a
 * data-state monitor, so each fired change rebuilds the visible lists and redraws unless the
 * adapter is paused; unpausing catches up with one refresh. Expanded group headers show a row of
 * action buttons handled by FriendsActionListener, and tapping a child opens ChatActivity, first
 * asking the user to accept a chat room's rules when needed.
 */
package com.jalvedex.cache;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.view.Action;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.PausableAdapter;

import java.util.ArrayList;
import java.util.List;

public final class FriendsListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, DataStateListener, PausableAdapter {
	/**
	 * While true, notifyDataSetChanged is dropped entirely, so cardLists can lag the session until
	 * setPaused(false).
	 */
	private boolean paused;
	/**
	 * Filtered copy of the session's card lists; every group position the list view passes in
	 * indexes this list, not the session's full one.
	 */
	private List<CardListItem> cardLists = new ArrayList();
	/**
	 * Package-visible so FriendsActionListener can use it as the context for links and dialogs.
	 */
	Activity activity;
	private View.OnClickListener itemClickListener = new FriendsActionListener(this);
	private LayoutInflater inflater;

	public FriendsListAdapter(Activity activity) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		refreshVisibleCardLists();
		Papaya.getSession().registerMonitor(this);
	}

	private void refreshVisibleCardLists() {
		List allCardLists = Papaya.getSession().getCardLists();
		// Example: if the session holds three lists and only the second hides its header,
		// cardLists ends up with the first and third, so group 1 is the session's third list.
		cardLists.clear();
		for (int i = 0; i < allCardLists.size(); i++) {
			CardListItem cardList = (CardListItem) allCardLists.get(i);
			if (cardList.sectionHeaderVisible()) {
				cardLists.add(cardList);
			}
		}
	}

	private void startChat(int groupPosition, int childPosition) {
		SessionManager session = Papaya.getSession();
		CardListItem cardList = cardLists.get(groupPosition);
		// The contacts list never opens a chat; tapping one of its children does nothing.
		if (cardList != session.getContacts()) {
			ChatCard card = cardList.get(childPosition);
			// The card is appended to the session's chattings, and its index there, looked up
			// after the add, tells ChatActivity which conversation to show.
			session.getChattings().add(card);
			Intent intent = new Intent(activity, ChatActivity.class);
			intent.putExtra("active", session.getChattings()
					.indexOf(card));
			intent.putExtra("no_title", true);
			// Both the chattings list and the session fire change events before the activity
			// starts, so monitors such as this adapter refresh.
			session.getChattings().fireDataStateChanged();
			session.fireDataStateChanged();
			AppNavigator.startActivity(activity, intent);
		}
	}

	public final Object getChild(int groupPosition, int childPosition) {
		return cardLists.get(groupPosition).get(childPosition);
	}

	/**
	 * Ids are just positions, and hasStableIds returns false, so the list view does not rely on
	 * them across refreshes.
	 */
	public final long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public final View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when the list view offers no recycled row; the holder stored in the
			// tag spares later lookups.
			convertView = inflater.inflate(R.layoutID("friends_child"), null);
			convertView.setTag(new FriendsChildViewHolder(convertView));
		}
		FriendsChildViewHolder holder = (FriendsChildViewHolder) convertView
				.getTag();
		ChatCard card = cardLists.get(groupPosition).get(
				childPosition);
		holder.imageView.refreshWithCard(card);
		holder.titleView.setText(card.getTitle());
		holder.subtitleView.setText(card
				.getSubtitle());
		holder.timeView
				.setText(card.getTimeLabel());
		// Cards without a message list or with no unread messages get a null badge value, which
		// also clears a count left on a recycled row.
		if ((card.messages != null)
				&& (card.messages.getUnread() > 0)) {
			holder.unreadBadge
					.setBadgeValue(String.valueOf(card.messages
							.getUnread()));
		} else
			holder.unreadBadge.setBadgeValue(null);
		return convertView;
	}

	public final int getChildrenCount(int groupPosition) {
		return cardLists.get(groupPosition).size();
	}

	public final Object getGroup(int groupPosition) {
		return cardLists.get(groupPosition);
	}

	public final int getGroupCount() {
		return cardLists.size();
	}

	public final long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public final View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layoutID("friends_group"), null);
			convertView.setTag(new FriendsGroupViewHolder(convertView));
		}
		FriendsGroupViewHolder holder = (FriendsGroupViewHolder) convertView
				.getTag();
		CardListItem cardList = cardLists.get(groupPosition);
		holder.icon.setImageDrawable(cardList
				.getIcon());
		holder.label.setText(cardList.getLabel());
		// The indicator reflects expansion through the state_expanded drawable state, and through
		// an empty state set when collapsed.
		holder.indicator
				.setImageState(
						isExpanded ? new int[] { android.R.attr.state_expanded }
								: new int[0], false);
		if (isExpanded) {
			holder.actionsContainer
					.setVisibility(View.VISIBLE);
			// A recycled header may still hold another group's buttons, so the container is
			// emptied and rebuilt on every bind of an expanded group.
			holder.actionsContainer.removeAllViews();
			List<Action<?>> actionList = cardList.getActions();
			if (actionList != null)
				for (int i = 0; i < actionList.size(); i++) {
					Action<?> action = actionList.get(i);
					TextView actionView = new TextView(activity);
					// The tag carries the Action to FriendsActionListener, which reads its id and
					// data on click.
					actionView.setTag(action);
					actionView.setText(action.label);
					actionView.setOnClickListener(itemClickListener);
					actionView.setEnabled(action.enabled);
					// Non-focusable so the button does not take focus away from the header row
					// inside the list view.
					actionView.setFocusable(false);
					actionView.setBackgroundDrawable(Papaya.getDrawable("gray_button_bgs"));
					actionView.setTextColor(Color.BLACK);
					actionView.setGravity(Gravity.CENTER_VERTICAL);
					actionView.setPadding(ThreadUtils.rp(3), ThreadUtils.rp(0), ThreadUtils.rp(3),
							ThreadUtils.rp(0));
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.rightMargin = ThreadUtils.rp(4);
					holder.actionsContainer.addView(
							actionView, layoutParams);
				}
		} else {
			holder.actionsContainer.setVisibility(View.GONE);
		}
		return convertView;
	}

	public final boolean hasStableIds() {
		return false;
	}

	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final void notifyDataSetChanged() {
		// While paused the call is dropped rather than queued; setPaused(false) issues it again.
		if (!paused) {
			refreshVisibleCardLists();
			super.notifyDataSetChanged();
		}
	}

	public final boolean onChildClick(ExpandableListView parent,
			View view, int groupPosition, int childPosition, long id) {
		final ChatCard card = cardLists.get(groupPosition)
				.get(childPosition);
		final SessionManager session = Papaya.getSession();
		if ((card instanceof ChatRoom)) {
			final ChatRoom chatRoom = (ChatRoom) card;
			// Only a room that has rule text in roomKey, is in state 0 and whose roomID has not
			// yet been accepted gets the rule dialog; every other card opens its chat at once.
			if ((chatRoom.roomKey != null)
					&& (chatRoom.state == 0)
					&& (!session.getAcceptedChatRoomRules()
							.contains(chatRoom.roomID))) {
				final FriendsListAdapter adapter = this;
				new CustomDialog.Builder(activity)
						.setTitle(Papaya.getString("accept_roomrule"))
						.setMessage(chatRoom.roomKey)
						.setPositiveButton(Papaya.getString("accept"),
								new DialogInterface.OnClickListener() {
									public final void onClick(
											DialogInterface dialog,
											int which) {
										// Positions are looked up again when the button is pressed
										// instead of reusing groupPosition and childPosition, so
										// they match cardLists as it stands at that moment.
										int roomsIndex = cardLists.indexOf(session.getChatRooms());
										int roomIndex = session.getChatRooms().indexOf(
												chatRoom);
										// The room ID is recorded before the chat opens, so later
										// taps on the same room skip the dialog.
										session.getAcceptedChatRoomRules()
												.add(chatRoom.roomID);
										adapter.startChat(roomsIndex, roomIndex);
									}
								})
						.setNegativeButton(Papaya.getString("btn_cancel"), null)
						.show();
				// The click counts as handled although the chat waits for the dialog; cancelling
				// opens nothing.
				return true;
			}
		}
		startChat(groupPosition, childPosition);
		return true;
	}

	public final boolean onDataStateChanged(DataModel item) {
		notifyDataSetChanged();
		return false;
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
		// Unpausing triggers one refresh to take in the changes ignored while paused.
		if (!this.paused)
			notifyDataSetChanged();
	}
}
