package com.welvodor.Papaya;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.welvodor.babelrising3d.Babel3d;
import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.social.PPYSocial;

import java.util.Hashtable;
import java.util.List;

public class PapayaSocial {
	/**
	 * Keep an instance of all achievements so that we can access to the different localized contents and ids. 
	 * */
	protected static Hashtable<Integer, PPYAchievement> k_oAchievementMap = new Hashtable<Integer, PPYAchievement>();
	

	private static final boolean bUsePapayaSocial = true;

	private static final String sLoggingTag = "Babel Rising 3D / PapayaSocial";

	/**
	 * Initiates the Papaya Social code.
	 * */
	public static void onInit() {
		if (PapayaMain.bUsePapaya) {
			// Native code learns whether the social features are available through this game
			// setting.
			Babel3d.setGameSetting("bPapayaSocialEnable", "true");

			Log.d(sLoggingTag, "listAchievements");
			// Id 0 is passed only because listing does not use the achievement id.
			PPYSocial.listAchievements(new PapayaAchievementDelegate(0));	
		} else {
			Babel3d.setGameSetting("bPapayaSocialEnable", "false");	
		}
	}

	/**
	 * Unlocks an achievement if it has already been listed.
	 * @param iAchievementId
	 */
	public static void onUnlockAchievement(int iAchievementId) {
		// Unlocking skips the connected-action queue and goes straight to the SDK.
		if (PapayaMain.bUsePapaya) {
			try {
				PPYAchievement oAchievement = k_oAchievementMap.get(iAchievementId);

				if (oAchievement != null) {
					Log.d(sLoggingTag, "onUnlockAchievement ( " + iAchievementId + " )");

					// A new delegate carries the id so that onUnlockSuccess can report the right
					// achievement.
					oAchievement.unlock(new PapayaAchievementDelegate(iAchievementId));

				} else {
					// The achievements have not been listed yet (maybe the
					// player is not connected yet).

					Log.d(sLoggingTag, "onUnlockAchievement ( " + iAchievementId
							+ " ) failed cause achievement have not been listed.");				

				} 


			} catch (Exception e) {
				// Guards against exceptions thrown by the Papaya SDK.
				Log.w(sLoggingTag, "onUnlockAchievement ( "+iAchievementId+" ) failed because Papaya lib is buggy. Exception="+e);
			}
		}
	}
	
	/**
	 * Report player score in the specified Papaya leaderboard id.
	 * @param sLeaderboardId  the papaya leaderboard string to set the score in.
	 * @param iScore  score value to be set.
	 */
	public static void onWriteHighScore(String sLeaderboardId, int iScore) {
		if (PapayaMain.bUsePapaya) {
			Log.d(sLoggingTag, "onWriteHighScore ( "+sLeaderboardId+", " + iScore + " )");
			// Passes false for the connect flag, though doAction ignores it; a cancelled score is
			// silently dropped.
			PapayaMain.doAction(new SetScoreAction(sLeaderboardId, iScore), false);
		}
	}
	

	private static class SetScoreAction implements PapayaMain.PapayaConnectedAction
	{
		private int _iScore;
		private String _sLeaderboardId;

		public SetScoreAction(String sLeaderboardId, int iScore)
		{
			_iScore = iScore;
			_sLeaderboardId = sLeaderboardId;
		}

		@Override
		public void doAction(Activity oMainActivity)
		{
			PPYSocial.setScore(oMainActivity, _iScore, _sLeaderboardId);
		}

		@Override
		public void cancelAction()
		{
		}
	};
	
	/**
	 * Shows the specified Papaya leaderboard. 
	 * @param sLeaderboardId Papaya leaderboard id.
	 */
	public static void onShowLeaderboard(String sLeaderboardId) {
		if (PapayaMain.bUsePapaya) {
			Log.d(sLoggingTag, "onShowLeaderboard ( "+sLeaderboardId+" )");
			// Unlike scores, this uses the default overload, but both behave the same.
			PapayaMain.doAction(new ShowLeaderboardAction(sLeaderboardId));
		}	
	}

	private static class ShowLeaderboardAction implements PapayaMain.PapayaConnectedAction
	{
		private String _sLeaderboardId;

		public ShowLeaderboardAction(String sLeaderboardId)
		{
			_sLeaderboardId = sLeaderboardId;
		}

		@Override
		public void doAction(Activity oMainActivity)
		{
			PPYSocial.showLeaderboard(oMainActivity, _sLeaderboardId, true);
		}

		@Override
		public void cancelAction()
		{
		}
	};
	
	/**
	 * Callback implementation of the PPYAchievementDelegate. Stores the listed trophies one by one and warns the game code. 
	 * */
	private static class PapayaAchievementDelegate implements PPYAchievementDelegate 
	{
		// Id of the achievement being unlocked; unused when listing.
		private int _iAchievementId;
		
		public PapayaAchievementDelegate(int iAchievementId) 
		{
			_iAchievementId = iAchievementId;
		}
		
		@Override
		public void onDownloadIconSuccess(Bitmap icon) 
		{
			Log.d(sLoggingTag, "onDownloadIconSuccess");
		}
		
		@Override
		public void onListFailed() 
		{
			Log.d(sLoggingTag, "onListFailed");
		}
		
		@Override
		public void onListSuccess(List<PPYAchievement> listAchievements) 
		{
			Log.d(sLoggingTag, "onListSuccess : " + listAchievements.size() + " trphies listed.");

			// Make sure that the map is empty so that we don't add the same achievement twice to the map.
			PapayaSocial.k_oAchievementMap.clear();
			
			for (PPYAchievement achievement : listAchievements) {

				int iId = achievement.getId();
				CharSequence sTitle = achievement.getTitle();
				CharSequence sDesc = achievement.getDescription();
				boolean bIsUnlocked = achievement.isUnlocked();
				
				Log.d(sLoggingTag, "achievement id : "+iId+"; Title : "+sTitle+
						"; Description : "+sDesc+"; is unlocked : "+bIsUnlocked);
				
				PapayaSocial.k_oAchievementMap.put(iId,achievement);
				// Already-unlocked achievements are reported one by one before the final listed
				// notification, so native state is filled first.
				if (bIsUnlocked) PapayaSocialNativeCalls.achievementHasBeenPublished(iId); // simulate to the c++ that the trophy has been unlocked.
				
			}
			// Sent even for an empty list, so native code always learns that listing finished.
			PapayaSocialNativeCalls.achievementsHaveBeenListed();
			
		}
		
		@Override
		public void onLoadSuccess(PPYAchievement achievement) 
		{
			Log.d(sLoggingTag, "onLoadSuccess");
		}
		
		@Override
		public void onUnlockSuccess(Boolean bUnlocked) 
		{
			Log.d(sLoggingTag, "onUnlockSuccess");
			// Only a true result is forwarded; a false or failed unlock sends nothing to native
			// code.
			if (bUnlocked) PapayaSocialNativeCalls.achievementHasBeenPublished(_iAchievementId);
		}
	}
	
	/**
	 * Shows the papaya social home.
	 * 
	 */
	public static void onShowHome() {
		if (PapayaMain.bUsePapaya) {
			Log.d(sLoggingTag, "onShowHome ( )");
			PapayaMain.doAction(new ShowHomeAction());
		}	
	}

	/**
	 * Action that shows the papaya social home.
	 * @see PapayaSocial#onShowHome()
	 */
	private static class ShowHomeAction implements PapayaMain.PapayaConnectedAction
	{
		public ShowHomeAction()
		{

		}

		@Override
		public void doAction(Activity oMainActivity)
		{
			// Tab 0 opens the social home.
			PPYSocial.showSocial(oMainActivity, 0); // shows the papaya social home.
		}

		@Override
		public void cancelAction()
		{
		}
	};
}
