/*
 * Native entry points that tell the game's native code about Papaya achievements and logins.
 */
package com.welvodor.Papaya;

public class PapayaSocialNativeCalls {
	public static native void achievementsHaveBeenListed();
	
	public static native void achievementHasBeenPublished(int iAchievementId);
	
	public static native void userHasLoggedInPapaya();
}
