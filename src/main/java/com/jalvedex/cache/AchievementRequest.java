/*
 * Fetches achievement data from the server and reports results to a PPYAchievementDelegate, with
 * the request acting as its own completion delegate. Each public starter sets the URL and calls
 * start(true). requestFinished later tells the kinds of call apart by a substring of the finished
 * URL and parses the UTF-8 JSON body into PPYAchievement objects. The shared achievement database
 * is touched at both ends: unlock() records the id before sending and a finished unlock deletes
 * it, while a finished list request clears it.
 */
package com.jalvedex.cache;

import android.graphics.Bitmap;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.social.internal.SocialInternalBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AchievementRequest extends UrlRequest implements MainThreadListener, UrlRequest.RequestDelegate {
  private PPYAchievement achievement;
  private PPYAchievementDelegate delegate;

  /**
   * Leaves achievement null, so downloadicon and unlock do nothing and only list or load calls are
   * useful; setup otherwise matches the two-argument constructor.
   */
  public AchievementRequest(PPYAchievementDelegate delegate) {
    this.delegate = delegate;
    setCacheable(false);
    setDispatchable(true);
    setRequireSid(true);
    setDelegate(this);
  }

  public AchievementRequest(PPYAchievement achievement, PPYAchievementDelegate delegate) {
    this.achievement = achievement;
    this.delegate = delegate;
    setCacheable(false);
    setDispatchable(true);
    setRequireSid(true);
    setDelegate(this);
  }

  public final void downloadicon() {
    if (this.achievement != null) {
      this.url = NetUtils.createURL("achievementicon?id=" + this.achievement.getId());
      start(true);
    }
  }

  public final void getAchievementList() {
    // The ids held in the achievement database are sent as the unlock parameter, so unlocks that
    // were recorded but not yet finished reach the server with the list request.
    this.url = NetUtils.createURL("json_achievementlist?all=1&unlock=" + SocialInternalBase.getInstance().getAchievementDatabase().stringList());
    start(true);
  }

  public final void loadAchievement(int achievementId) {
    this.url = NetUtils.createURL("json_loadachievement?aid=" + achievementId);
    start(true);
  }

  /**
   * Every failure is reported through onListFailed, whichever starter began the request.
   */
  public final void requestFailed(UrlRequest request, int errorCode) {
    if (this.delegate != null)
      this.delegate.onListFailed();
  }

  public final void requestFinished(UrlRequest request) {
    // When delegate is null nothing below runs, not even the database updates; any parse or JSON
    // error is logged and the delegate gets no callback.
    try {
    	if (this.delegate != null) {
    		String requestUrl = request.getUrl().toString();
    		if (requestUrl.contains("json_achievementlist")) {
    			// Cleared before parsing, so a body that fails to parse still leaves the database
    			// empty.
    			SocialInternalBase.getInstance().getAchievementDatabase().clearAchievements();
    			JSONArray items = NetUtils.parseJsonObject(
    					StringUtils.utf8String(request.getData(), null)).getJSONArray("items");
    			ArrayList achievements = new ArrayList();
    			for (int i = 0; i < items.length(); ++i) {
    				JSONObject item = items.getJSONObject(i);
    				if (Logger.debugEnabled)
    					Logger.d("item %d: %s",new Object[]{Integer.valueOf(i),item.toString()});
    				// The secret and unlock flags arrive as integers and any nonzero value means
    				// true, so {"aid":5,"secret":0,"unlock":1} gives a non-secret, unlocked
    				// achievement.
    				PPYAchievement listed = new PPYAchievement(
    						item.getInt("aid"), item.getString("title"),
    						item.getString("desc"), item.getInt("secret") != 0,
    					item.getInt("unlock") != 0);
    				achievements.add(listed);
    			}
    			this.delegate.onListSuccess(achievements); 
    			return;
    		}
    		if (requestUrl.contains("json_loadachievement")) {
    			JSONObject json = NetUtils.parseJsonObject(
    					StringUtils.utf8String(request.getData(), null));
    			PPYAchievement loaded = new PPYAchievement(
    					json.getInt("aid"), json.getString("title"),
    					json.getString("desc"), json.getInt("secret") != 0,
    					json.getInt("unlock") != 0);
    			this.delegate.onLoadSuccess(loaded);
    			return;
    		}
    		// Icon and unlock responses are only handled when an achievement was given, since both
    		// use its id.
    		if (this.achievement != null) {
    			if (requestUrl.contains("achievementicon")) {
    				Bitmap icon = request.getBitmap();
    				this.delegate.onDownloadIconSuccess(icon);
    				// The raw bytes are stored under the same relative path the request used,
    				// after the delegate has received the decoded bitmap.
    				CacheManagerBase.getWebCache().saveCacheWebFile(
    						"achievementicon?id=" + this.achievement.getId(), request.getData());
    				return;
    			}
    			if (requestUrl.contains("json_unlock")) {
    				SocialInternalBase.getInstance().getAchievementDatabase().deleteAchievement(this.achievement.getId());
    				JSONObject json = NetUtils.parseJsonObject(
    						StringUtils.utf8String(request.getData(), null));
    				// A nonzero "ret" field is passed to the delegate as true.
    				this.delegate.onUnlockSuccess(json.getInt("ret") != 0);
    			}
    		}
    	}
    }catch(Exception e){
    	Logger.e(e,"Failed in PPYUrlAchievementRequest");
    }
  }

  public final void unlock() {
    if (this.achievement != null) {
      // Recorded before the request is sent; the id is removed again only when the unlock finishes
      // and a delegate is set.
      SocialInternalBase.getInstance().getAchievementDatabase().addAchievement(this.achievement.getId());
      this.url = NetUtils.createURL("json_unlock?aid=" + this.achievement.getId());
      start(true);
    }
  }
}
