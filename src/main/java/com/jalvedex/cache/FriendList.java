package com.jalvedex.cache;

import com.jalvedex.Papaya;
import com.jalvedex.social.PPYUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The user's friends, sorted as ChatCard orders them: online first, then by name.
 */
public final class FriendList extends UserCardList {
	public FriendList() {
		setName(Papaya.getString("Papayafriends"));
	}

	/**
	 * The array is flat: a user id then a nickname for each friend, as [12,"Ann",7,"Bob"]. Each
	 * friend gets a card in the given state, sorted into the list; an id already listed is skipped.
	 */
	public synchronized void addUserFromJSON(JSONArray users, int state) {
		if (users == null)
			return;
		for (int i = 0; i + 1 < users.length(); i += 2) {
			int userId = users.optInt(i);
			if (userId <= 0 || findByUserID(userId) != null)
				continue;
			HashMap<Integer, Object> fields = new HashMap<Integer, Object>();
			fields.put(Integer.valueOf(0), "");
			fields.put(Integer.valueOf(1), users.optString(i + 1, ""));
			UserCard card = new UserCard(fields);
			card.setUserID(userId);
			card.setState(state);
			insertSort(card);
		}
	}

	public synchronized UserCard findByUserID(int userId) {
		for (int i = 0; i < items.size(); i++) {
			UserCard card = items.get(i);
			if (card.getUserID() == userId)
				return card;
		}
		return null;
	}

	public boolean isFriend(int userId) {
		return findByUserID(userId) != null;
	}

	public synchronized ArrayList<PPYUser> listUsers() {
		return new ArrayList<PPYUser>(items);
	}

	/**
	 * time is in seconds, like UserCard.miniblogTime. An unknown user is ignored.
	 */
	public void updateMiniblog(int userId, String miniblog, int time) {
		UserCard card = findByUserID(userId);
		if (card != null) {
			card.setMiniblog(miniblog);
			card.setMiniblogTime(time);
			card.fireDataStateChanged();
		}
	}
}
