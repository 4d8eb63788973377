package com.jalvedex.social;

import android.content.Context;

import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.internal.SocialInternalBase;

/**
 * The social SDK's public entry points, over SocialInternalBase.
 */
public final class PPYSocial {
	/**
	 * Not instantiable. Every entry point forwards to SocialInternalBase.getInstance().
	 */
	private PPYSocial() {
	}

	/**
	 * The integration's settings. Subclasses override the getters they need; the others keep
	 * these defaults.
	 */
	public static class Config {
		public String getApiKey() {
			return null;
		}

		public String getChinaApiKey() {
			return null;
		}

		public PPYSNSRegion getSNSRegion() {
			return PPYSNSRegion.GLOBAL;
		}

		/** "auto" takes the language of the app's "lang" string. */
		public String getPreferredLanguage() {
			return "auto";
		}

		public String getAndroidMapsAPIKey() {
			return null;
		}

		/** Launches before registration is offered; SocialInternalBase keeps at most 3. */
		public int timeToShowRegistration() {
			return 3;
		}

		/** Bit 0 is the Google checkout channel. */
		public int getBillingChannels() {
			// The default of 1 sets only bit 0, so only Google checkout is on. Other channels need
			// their bits set by an override.
			return 1;
		}

		/**
		 * Leaderboards stay visible unless a subclass returns false.
		 */
		public boolean isLeaderboardVisible() {
			return true;
		}

		/**
		 * Registration cannot be skipped unless a subclass returns true.
		 */
		public boolean isSkipEnabledInRegistration() {
			return false;
		}

		public Class getRClass() {
			return null;
		}
	}

	/** Told of session, account and score changes. */
	public interface Delegate {
		void onSessionUpdated();

		void onAccountChanged(int oldUID, int newUID);

		void onScoreUpdated();
	}

	public static void initWithConfig(Context context, Config config) {
		SocialInternalBase.getInstance().initialize(context, config);
	}

	/** The delegate is held strongly. */
	public static void addDelegate(Delegate delegate) {
		SocialInternalBase.getInstance().addDelegate(delegate, false);
	}

	public static void addPayment(Context context, PPYPayment payment, boolean isEnabledRecurringBilling) {
		SocialInternalBase.getInstance().addPayment(context, payment, isEnabledRecurringBilling);
	}

	public static void listAchievements(PPYAchievementDelegate delegate) {
		SocialInternalBase.getInstance().getAchievementList(delegate);
	}

	public static void setScore(Context context, int value, String name) {
		SocialInternalBase.getInstance().setScore(context, value, name);
	}

	public static void showLeaderboard(Context context, String name, boolean isGlobal) {
		SocialInternalBase.getInstance().showLeaderboard(context, name, isGlobal);
	}

	public static void showSocial(Context context, int type) {
		SocialInternalBase.getInstance().show(context, type);
	}

	public static void query(PPYSocialQuery query) {
		SocialInternalBase.getInstance().submitQuery(query);
	}

	public static String getAvatarUrlString(int uid) {
		return SocialInternalBase.getInstance().getAvatarUrlString(uid);
	}
}
