/*
 * Card list of one IM account's users that also keeps a second list of users who were online when
 * added, plus header actions chosen by the sign-in state. setImState rebuilds those actions, which
 * FriendsListAdapter shows and FriendsActionListener handles by id; get and size read either the
 * full list or the online one according to showAllUsers.
 */
package com.jalvedex.cache;

import com.jalvedex.Papaya;
import com.jalvedex.view.Action;

import java.util.ArrayList;

public final class IMAccount extends CardListItem<IMUser> {
	public int serverId;
	public int faceId;
	public String name;
	public String password;
	private boolean showAllUsers = true;
	private int imState = 1;
	private ArrayList<IMUser> onlineUsers = new ArrayList();

	public IMAccount() {
		setReserveGroupHeader(true);
		actions = new ArrayList(3);
		// Re-applies the initial state 1, which empties both user lists and gives the new account
		// its sign-in and delete actions.
		setImState(imState);
	}

	private Action<IMAccount> createAction(int id, String label) {
		Action action = new Action(id, null, label);
		action.data = this;
		return action;
	}

	/**
	 * A user counts as online only by its state at the moment it is added.
	 */
	public final boolean add(IMUser user) {
		if (user.getState() == 1)
			onlineUsers.add(user);
		return super.add(user);
	}

	public final IMUser get(int index) {
		if (showAllUsers)
			return items.get(index);
		return onlineUsers.get(index);
	}

	public final IMUser getIMUser(String userName) {
		for (int i = 0; i < items.size(); i++) {
			IMUser user = items.get(i);
			if (StringUtils.equal(user.userName, userName))
				return user;
		}
		// An unknown name creates a user tied to this account and places it with insertSort, so
		// this lookup never returns null.
		IMUser newUser = new IMUser();
		newUser.userName = userName;
		newUser.account = this;
		insertSort(newUser);
		return newUser;
	}

	public final int getImState() {
		return imState;
	}

	public final String getName() {
		return name;
	}

	public final IMUser remove(int index) {
		IMUser user = super.remove(index);
		onlineUsers.remove(user);
		return user;
	}

	public final boolean remove(IMUser user) {
		onlineUsers.remove(user);
		return super.remove(user);
	}

	public final void setImState(int state) {
		imState = state;
		// State 1 also drops every user. Action table: 3 offers sign out, 1 and 4 offer sign in
		// and delete, 2 shows a disabled signing-in entry, and any other state leaves no actions.
		if (imState == 1) {
			items.clear();
			onlineUsers.clear();
		}
		actions.clear();
		if (imState == 3) {
			actions.add(createAction(3,
					Papaya.getString("action_im_sign_out")));
		} else if ((imState == 1) || (imState == 4)) {
			actions.add(createAction(2,
					Papaya.getString("action_im_sign_in")));
			actions.add(createAction(5,
					Papaya.getString("action_im_delete")));
		} else if (imState == 2) {
			Action action = createAction(4,
					Papaya.getString("action_im_signing_in"));
			action.enabled = false;
			actions.add(action);
		}
	}

	public final int size() {
		if (showAllUsers)
			return items.size();
		return onlineUsers.size();
	}
}
