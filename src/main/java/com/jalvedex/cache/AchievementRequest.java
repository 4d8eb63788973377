package com.jalvedex.cache;

import android.graphics.Bitmap;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.social.internal.SocialInternalBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object serves the list, load, icon and unlock calls. requestFinished tells them apart by
 * substrings of the URL.
 */
public final class AchievementRequest extends UrlRequest implements MainThreadListener, UrlRequest.RequestDelegate {
  private PPYAchievement achievement;
  private PPYAchievementDelegate delegate;

  public AchievementRequest(PPYAchievementDelegate paramPPYAchievementDelegate) {
    this.delegate = paramPPYAchievementDelegate;
    setCacheable(false);
    setDispatchable(true);
    setRequireSid(true);
    setDelegate(this);
  }

  public AchievementRequest(PPYAchievement paramPPYAchievement, PPYAchievementDelegate paramPPYAchievementDelegate) {
    this.achievement = paramPPYAchievement;
    this.delegate = paramPPYAchievementDelegate;
    setCacheable(false);
    setDispatchable(true);
    setRequireSid(true);
    setDelegate(this);
  }

  public final void downloadicon() {
    // Icon and unlock need the achievement from the two-argument constructor; without it they do
    // nothing.
    if (this.achievement != null) {
      this.url = NetUtils.createURL("achievementicon?id=" + this.achievement.getId());
      start(true);
    }
  }

  public final void getAchievementList() {
    this.url = NetUtils.createURL("json_achievementlist?all=1&unlock=" + SocialInternalBase.getInstance().getAchievementDatabase().stringList());
    start(true);
  }

  public final void loadAchievement(int paramInt) {
    this.url = NetUtils.createURL("json_loadachievement?aid=" + paramInt);
    start(true);
  }

  public final void requestFailed(UrlRequest paramUrlRequest, int paramInt) {
    if (this.delegate != null)
      this.delegate.onListFailed();
  }

  public final void requestFinished(UrlRequest paramUrlRequest) {
    try {
    	// With no delegate, responses are ignored, including the updates to the local store.
    	if (this.delegate != null) {
    		String str1 = paramUrlRequest.getUrl().toString();
    		if (str1.contains("json_achievementlist")) {
    			// The local store is cleared before parsing, so a parse error leaves it empty.
    			SocialInternalBase.getInstance().getAchievementDatabase().clearAchievements();
    			JSONArray localJSONArray = NetUtils.parseJsonObject(
    					StringUtils.utf8String(paramUrlRequest.getData(), null)).getJSONArray("items");
    			ArrayList localArrayList = new ArrayList();
    			for (int i = 0; i < localJSONArray.length(); ++i) {
    				JSONObject localJSONObject3 = localJSONArray.getJSONObject(i);
    				if (Logger.debugEnabled)
    					Logger.d("item %d: %s",new Object[]{Integer.valueOf(i),localJSONObject3.toString()});
    				PPYAchievement localPPYAchievement3 = new PPYAchievement(
    						localJSONObject3.getInt("aid"), localJSONObject3.getString("title"),
    						localJSONObject3.getString("desc"), localJSONObject3.getInt("secret") != 0,
    					localJSONObject3.getInt("unlock") != 0);
    				localArrayList.add(localPPYAchievement3);
    			}
    			this.delegate.onListSuccess(localArrayList); 
    			return;
    		}
    		if (str1.contains("json_loadachievement")) {
    			JSONObject localJSONObject1 = NetUtils.parseJsonObject(
    					StringUtils.utf8String(paramUrlRequest.getData(), null));
    			PPYAchievement localPPYAchievement2 = new PPYAchievement(
    					localJSONObject1.getInt("aid"), localJSONObject1.getString("title"),
    					localJSONObject1.getString("desc"), localJSONObject1.getInt("secret") != 0,
    					localJSONObject1.getInt("unlock") != 0);
    			this.delegate.onLoadSuccess(localPPYAchievement2);
    			return;
    		}
    		if (this.achievement != null) {
    			if (str1.contains("achievementicon")) {
    				Bitmap localBitmap = paramUrlRequest.getBitmap();
    				this.delegate.onDownloadIconSuccess(localBitmap);
    				// Icon bytes are cached under the same relative path used to build the URL.
    				CacheManagerBase.getWebCache().saveCacheWebFile(
    						"achievementicon?id=" + this.achievement.getId(), paramUrlRequest.getData());
    				return;
    			}
    			if (str1.contains("json_unlock")) {
    				SocialInternalBase.getInstance().getAchievementDatabase().deleteAchievement(this.achievement.getId());
    				JSONObject localJSONObject2 = NetUtils.parseJsonObject(
    						StringUtils.utf8String(paramUrlRequest.getData(), null));
    				this.delegate.onUnlockSuccess(localJSONObject2.getInt("ret") != 0);
    			}
    		}
    	}
    }catch(Exception e){
    	// Any parse or delegate exception is only logged, and the delegate then gets no callback.
    	Logger.e(e,"Failed in PPYUrlAchievementRequest");
    }
  }

  public final void unlock() {
    if (this.achievement != null) {
      // The id is recorded locally before sending and deleted only on a response. On failure it
      // stays recorded and is sent in the unlock list of getAchievementList.
      SocialInternalBase.getInstance().getAchievementDatabase().addAchievement(this.achievement.getId());
      this.url = NetUtils.createURL("json_unlock?aid=" + this.achievement.getId());
      start(true);
    }
  }
}
