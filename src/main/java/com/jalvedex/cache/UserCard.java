/*
 * Contact card whose details live in a map keyed by integers: keys 0 to 20 follow the positions in
 * vcardFieldNames, 100 holds the user id and -1 the type. Name, phone and email helpers read from
 * that map, and compareTo puts the session's own card first. An online counter fed by updateOnline
 * drives the card's state between 1 and 0.
 */
package com.jalvedex.cache;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;
import com.jalvedex.social.PPYUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UserCard extends ChatCard implements PPYUser {
	/**
	 * The position of each label is the map key of that field, for example 0 family name, 7
	 * mobile, 13 email; UserCardList compares keys 2 to 20.
	 */
	public static final List<String> vcardFieldNames = Arrays.asList(new String[] {
			"Family Name*", "Given Name*", "Company", "Title", "Telephone",
			"Telephone(Home)", "Telephone(Work)", "Mobile*", "Mobile(Home)",
			"Mobile(Work)", "Fax", "Fax(Home)", "Fax(Work)", "Email",
			"Email(Home)", "Email(Work)", "URL", "URL(Home)", "URL(Work)",
			"Birthday", "Note" });
	/**
	 * Number of online signals not yet cancelled; the card stays in state 1 while it is above 0.
	 */
	private int onlineCount;
	public int contactId;
	public String miniblog;
	public long miniblogTime = 0;
	protected HashMap<Integer, Object> fields;

	public UserCard() {
		fields = new HashMap(0);
	}

	public UserCard(int userId, String givenName) {
		this();
		setUserID(userId);
		// An empty family name makes getName return just the given name.
		fields.put(Integer.valueOf(0), "");// family name
		fields.put(Integer.valueOf(1), givenName);// given name
	}

	/**
	 * Uses the passed map itself as storage.
	 */
	public UserCard(HashMap<Integer, Object> fields) {
		this.fields = fields;
	}

	// True only when every character lies above U+00FF
	private static boolean hasNoLatin1Chars(String text) {
		int i = 0;
		while (true) {
			if (i >= text.length())
				return true;
			if (text.charAt(i) <= 255)
				break;
			i++;
		}
		return false;
	}

	public int compareTo(ChatCard other) {
		// A card with the session's own user id sorts before any other; the same check is then
		// made for the other card, and only after that does ChatCard's ordering decide.
		if (getUserID() == SessionManager.selfCard.getUserID())
			return -1;
		if (((other instanceof UserCard))
				&& (((UserCard) other).getUserID() == SessionManager.selfCard
						.getUserID()))
			return 1;
		return super.compareTo(other);
	}

	public int getContactID() {
		return contactId;
	}

	public Drawable getDefaultDrawable() {
		if (getUserID() == 0)
			return Papaya.getDrawable("contacts");
		return Papaya.getBitmapDrawable("avatar_unknown");
	}

	public String getMiniblog() {
		return miniblog;
	}

	public long getMiniblogTime() {
		return miniblogTime;
	}

	public String getName() {
		String name = (String) fields.get(Integer.valueOf(0));// family name
		String givenName = (String) fields.get(Integer.valueOf(1));
		if (name == null)
			name = "";
		if (givenName == null)
			givenName = "";
		// A family name with no Latin-1 characters is joined without a space, so "王" and "小明" give
		// "王小明"; otherwise the given name comes first, so "Smith" and "John" give "John Smith".
		// Both empty trim to nothing and yield "[New]".
		if ((name.length() > 0) && (hasNoLatin1Chars(name)))
			name = name + givenName;
		else
			name = givenName + " " + name;
		name = name.trim();
		if (name.length() == 0)
			name = "[New]";
		return name;
	}

	public String getNickname() {
		return getName();
	}

	public CharSequence getSubtitle() {
		return miniblog;
	}

	public String getTimeLabel() {
		if (miniblogTime <= 0)
			return null;
		// Times are seconds since the epoch, as the current time is divided by 1000; a time in the
		// future gives a negative difference and so "currently".
		long elapsed = System.currentTimeMillis() / 1000 - miniblogTime;
		if (elapsed < 1L)
			return Papaya.getString("currently");
		if (elapsed < 60L)
			return Papaya.getString("moment");
		if (elapsed < 3600L) {
			int minutes = (int) elapsed / 60;
			return minutes + " " + Papaya.getString("minute")
					+ (minutes == 1 ? "" : Papaya.getString("plural")) + " "
					+ Papaya.getString("ago");
		}
		// Example: 7200 seconds is under 86400, giving hours = 2 and the hour word with the plural
		// suffix, followed by the "ago" string.
		if (elapsed < 86400L) {
			int hours = (int) elapsed / 3600;
			return hours + " " + Papaya.getString("hour")
					+ (hours == 1 ? "" : Papaya.getString("plural")) + " "
					+ Papaya.getString("ago");
		}
		// 2592000 seconds is 30 days; beyond it the age is counted in 30-day months.
		if (elapsed < 2592000L) {
			int days = (int) elapsed / 3600 / 24;
			return days + " " + Papaya.getString("day")
					+ (days == 1 ? "" : Papaya.getString("plural")) + " "
					+ Papaya.getString("ago");
		}
		int months = (int) elapsed / 3600 / 24 / 30;
		return months + " " + Papaya.getString("month")
				+ (months == 1 ? "" : Papaya.getString("plural")) + " "
				+ Papaya.getString("ago");
	}

	public String getTitle() {
		return getName();
	}

	public int getType() {
		// A missing type reads as 0.
		Object type = fields.get(Integer.valueOf(-1));
		if (type != null)
			return StringUtils.intValue(type, 0);
		return 0;
	}

	public HashMap<Integer, Object> getFields() {
		return fields;
	}

	public int getUserID() {
		// A missing user id reads as 0; such cards get the contacts drawable and are never grayed
		// out.
		return StringUtils.intValue(fields.get(Integer.valueOf(100)), 0);
	}

	public String getemail() {
		// Tries keys 13, 14 and 15, the Email, Email(Home) and Email(Work) positions, in order,
		// and returns "~" when all are missing or empty.
		String email = (String) fields.get(new Integer(13));
		if ((email == null) || (email.length() == 0))
			email = (String) fields.get(new Integer(14));
		if ((email == null) || (email.length() == 0))
			email = (String) fields.get(new Integer(15));
		if ((email == null) || (email.length() == 0))
			email = "~";
		return email;
	}

	public String[] gettel() {
		// Two passes over keys 4 to 9, the telephone and mobile fields: the first counts non-empty
		// values, the second copies them in key order; with none set the result is null rather
		// than an empty array.
		int count = 0;
		for (int key = 4; key <= 9; key++) {
			if ((fields.get(new Integer(key)) != null)
					&& (((String) fields.get(new Integer(key))).length() > 0))
				count++;
		}
		String[] phones;
		if (count == 0)
			phones = null;
		else
			phones = new String[count];
		int pos = 0;
		for (int key = 4; key <= 9; key++) {
			if ((fields.get(new Integer(key)) == null)
					|| (((String) fields.get(new Integer(key))).length() <= 0))
				continue;
			phones[pos] = ((String) fields.get(new Integer(key)));
			pos++;
		}
		return phones;
	}

	public String gettel1() {
		String[] phones = gettel();
		if ((phones == null) || (phones.length == 0))
			return "";
		return phones[0];
	}

	public boolean hasuserid() {
		return getUserID() > 0;
	}

	public boolean isGrayScaled() {
		return (getUserID() != 0) && (state == 0);
	}

	public void setContactID(int contactId) {
		this.contactId = contactId;
	}

	public void setMiniblog(String miniblog) {
		this.miniblog = miniblog;
	}

	public void setMiniblogTime(long miniblogTime) {
		this.miniblogTime = miniblogTime;
	}

	public void setState(int newState) {
		// Going to state 0 through setState resets the counter, so later updateOnline calls count
		// from zero.
		super.setState(newState);
		if (newState == 0)
			onlineCount = 0;
	}

	public void setFields(HashMap<Integer, Object> fields) {
		this.fields = fields;
	}

	public void setUserID(int userId) {
		fields.put(Integer.valueOf(100), Integer.valueOf(userId));
	}

	public void updateOnline(boolean online) {
		if (online)
			onlineCount += 1;
		else if (onlineCount > 0)
			onlineCount -= 1;
		// Example: two online signals raise the count to 2; one offline signal leaves 1 and state
		// 1, a second drops it to 0 and sets state 0, and further offline signals at 0 are
		// ignored.
		if ((onlineCount > 0) && (state != 1))
			state = 1;
		if (onlineCount == 0)
			state = 0;
	}
}
