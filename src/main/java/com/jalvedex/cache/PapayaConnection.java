/*
 * Process-wide holder of the current session: keys and secrets, user id, nickname, app id and
 * per-key scores. The setters are called from elsewhere as session data arrives; isConnected only
 * checks that a session key is set, so clear() is what marks the session as gone. Friend checks
 * and nickname updates are forwarded to the Papaya session and the social query system rather than
 * stored here.
 */
package com.jalvedex.cache;

import com.jalvedex.Papaya;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.PPYUser;
import com.jalvedex.social.internal.SocialInternalBase;

import java.util.ArrayList;
import java.util.HashMap;

public final class PapayaConnection {
	private static PapayaConnection instance = new PapayaConnection();
	private String apiKey;
	private int appId;
	private boolean casual;
	public String defaultScoreKey;
	private boolean dev;
	private long expirationDate = 0L;
	private String nickname;
	private String sessionKey;
	private String sessionReceipt;
	private String sessionSecret;
	public String sessionId;
	/**
	 * Scores by key; defaultScoreKey is used whenever no key is named, and a null key is stored
	 * as-is when no default is set.
	 */
	private HashMap<String, Integer> scores = new HashMap(4);
	private int uid = 0;

	private PapayaConnection() {
		this.casual = false;
		this.dev = false;
	}

	public static PapayaConnection getInstance() {
		return instance;
	}

	public final void clear() {
		// Only login-specific state is reset; the api key, casual and dev flags, session receipt,
		// session secret and sessionId survive, and isConnected becomes false.
		this.sessionKey = null;
		this.expirationDate = 0L;
		this.uid = 0;
		this.nickname = null;
		this.scores.clear();
		this.appId = 0;
		this.defaultScoreKey = null;
	}

	public final String getApiKey() {
		return this.apiKey;
	}

	public final int getAppID() {
		return this.appId;
	}

	public final long getExpirationDate() {
		return this.expirationDate;
	}

	public final String getNickname() {
		return this.nickname;
	}

	public final int getScore() {
		return getScore(this.defaultScoreKey);
	}

	public final int getScore(String key) {
		// A missing key yields 0, so an unset score and a score of 0 look the same.
		Integer score = this.scores.get(key);
		if (score != null)
			return score.intValue();
		return 0;
	}

	public final HashMap<String, Integer> getScores() {
		// Returns a new map, so the caller adding or removing entries does not change the stored
		// scores.
		return new HashMap(this.scores);
	}

	public final String getSessionKey() {
		return this.sessionKey;
	}

	public final String getSessionReceipt() {
		return this.sessionReceipt;
	}

	public final String getSessionSecret() {
		return this.sessionSecret;
	}

	public final int getUID() {
		return this.uid;
	}

	public final boolean isAppFriend(int userId) {
		return Papaya.getSession().getAppFriends().isFriend(userId);
	}

	public final boolean isCasual() {
		return this.casual;
	}

	public final boolean isConnected() {
		return this.sessionKey != null;
	}

	public final boolean isDev() {
		return this.dev;
	}

	public final boolean isFriend(int userId) {
		return Papaya.getSession().getFriends().isFriend(userId);
	}

	public final boolean isNonappFriend(int userId) {
		return Papaya.getSession().getNonappFriends().isFriend(userId);
	}

	public final ArrayList<PPYUser> listFriends() {
		return Papaya.getSession().getFriends().listUsers();
	}

	public final void save() {
		PapayaUtil.del("papayaaccountlogout");
	}

	public final void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public final void setAppID(int appId) {
		this.appId = appId;
	}

	public final void setCasual(boolean casual) {
		this.casual = casual;
	}

	public final void setDev(boolean dev) {
		this.dev = dev;
	}

	public final void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}

	public final void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public final void setScore(int score) {
		setScore(this.defaultScoreKey, score);
	}

	public final void setScore(String key, int score) {
		// A null key falls back to the default, so setScore(null, 10) and setScore(10) store the
		// same entry.
		if (key == null)
			key = this.defaultScoreKey;
		this.scores.put(key, Integer.valueOf(score));
	}

	public final void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public final void setSessionReceipt(String sessionReceipt) {
		this.sessionReceipt = sessionReceipt;
	}

	public final void setSessionSecret(String sessionSecret) {
		this.sessionSecret = sessionSecret;
	}

	public final void setUID(int uid) {
		this.uid = uid;
		// The user id is also pushed to the SessionManager self card, keeping both in step.
		SessionManager.selfCard.setUserID(uid);
	}

	public final String toString() {
		// The session key, secret and receipt are left out of the text.
		return "PPYSession: [UID=" + this.uid + ", nickname=" + this.nickname
				+ ", scores=" + this.scores + "]";
	}

	public final PPYSocialQuery updateNickname(String nickname,
			PPYSocialQuery.QueryDelegate delegate) {
		// When StringUtils.isEmpty accepts the nickname, nothing is sent and null is returned;
		// otherwise the submitted query is returned so the caller can follow it.
		if (StringUtils.isEmpty(nickname))
			return null;
		PPYSocialQuery query = new PPYSocialQuery(
				"w_update_nickname", delegate);
		query.put("name", nickname);
		SocialInternalBase.getInstance().submitQuery(query);
		return query;
	}
}
