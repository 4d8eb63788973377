/*
 * Rotates a feed view through its JSON items every four seconds on the FeedRotator handler. Each
 * run advances the static PPYFeedView.selectedIndex, may skip one item of format 1, and then fills
 * the view's images and message according to the item's "newsformat".
 */
package com.jalvedex.cache;

import com.jalvedex.social.PPYFeedView;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialInternalBase;

import org.json.JSONArray;
import org.json.JSONException;

public final class FeedRotatorTask implements Runnable {

	private FeedRotator feed =null; 
	
 public FeedRotatorTask(FeedRotator feedRotator) {
	 feed = feedRotator;
  }
 
  
  public final void run() {
	   // Returns without re-posting when the view is disabled or there are no items, which ends
	   // the rotation until something posts the task again.
	   if(!feed.feedView.isenableRun()||feed.feedItems == null||feed.feedItems.length == 0) return;
	    // Scheduled before the item is shown, so a JSON error below does not stop the rotation.
	    feed.postDelayed(this,4000L);
		if (feed.feedView.isenableRun()) {
			try {
				if (feed.feedItems != null && feed.feedItems.length > 0) {
					PPYFeedView.selectedIndex++;
					// Wraps the index: with three items, index 2 becomes 3 and then 0.
					PPYFeedView.selectedIndex = PPYFeedView.selectedIndex%feed.feedItems.length;
					//选择下一个时,先判断是否是跳转型,如果是,判断相应的app是否已装.如果已装则不进行处理
					if(feed.feedItems[PPYFeedView.selectedIndex].getInt("newsformat")==1)
					{
						// Which package is checked depends on whether the social region is CHINA;
						// if it is installed, the next item is shown instead. Only one item is
						// skipped, so the following one is used even if it also has format 1.
						if(PPYSNSRegion.CHINA.equals((SocialInternalBase.getInstance()).getSocialConfig().getSNSRegion()))
						{
							if(CacheConfig.checkApkExist("com.jalvedex.pie")){ //中国
								Logger.d("com.jalvedex.pie exist count ++ ");
								PPYFeedView.selectedIndex++;
								PPYFeedView.selectedIndex = PPYFeedView.selectedIndex%feed.feedItems.length;
							}	
						}
						else
						{
							if(CacheConfig.checkApkExist("com.jalvedex.pieen")){
								PPYFeedView.selectedIndex++;
								PPYFeedView.selectedIndex = PPYFeedView.selectedIndex%feed.feedItems.length;
							}	
						}	
							
					}						
					int newsFormat = feed.feedItems[PPYFeedView.selectedIndex].getInt("newsformat");			
					String msg = feed.feedItems[PPYFeedView.selectedIndex].getString("message");
					if(newsFormat==0){
						String url = feed.feedItems[PPYFeedView.selectedIndex].getString("avatar_url");
						// Setting the avatar only when the URL differs avoids reloading the same
						// image every cycle.
						if(!url.equals(feed.feedView.getAvaImage().getImageUrl()))
							feed.feedView.getAvaImage().setImageUrl(url);
						feed.feedView.updateLayout(newsFormat,msg);
						
						
					}else if(newsFormat == 1){						
						String url = feed.feedItems[PPYFeedView.selectedIndex].getString("chest_url");				
						// Format 1 shows its chest image in friend slot 2.
						feed.feedView.getFriendsArray()[2].setImageUrl(url);
						feed.feedView.updateLayout(newsFormat,msg);					
					}else if(newsFormat == 2){
						JSONArray imags = feed.feedItems[PPYFeedView.selectedIndex].getJSONArray("recfriends");
						// Format 2 fills friend slots in order, one per URL in "recfriends";
						// formats other than 0, 1 and 2 leave the view unchanged.
						for(int i=0;i<imags.length();i++){
							feed.feedView.getFriendsArray()[i].setImageUrl(imags.getString(i));
						}
						feed.feedView.updateLayout(newsFormat,msg);	
					}
						
				}
			} catch (JSONException e) {
				Logger.e(e,"json error");
			}
			
		}
	  		
	
  }

}
