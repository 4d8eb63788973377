package com.jalvedex.social;

/**
 * Challenge callbacks: a Delegate added to ChallengeNotifier hears of each challenge that the
 * player accepts.
 */
public final class PPYSocialChallengeService {

	/**
	 * Called once for each challenge the player accepts, with that challenge's record.
	 */
	public interface Delegate {
		public void onChallengeAccepted(PPYSocialChallengeRecord record);
	}

	/**
	 * Private, so the class is never instantiated; it only holds the Delegate type.
	 */
	private PPYSocialChallengeService() {
	}
}
