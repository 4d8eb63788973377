package com.jalvedex.social;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.cache.Analytics;
import com.jalvedex.cache.AppNavigator;
import com.jalvedex.cache.CacheConfig;
import com.jalvedex.cache.FeedRequestListener;
import com.jalvedex.cache.FeedRotator;
import com.jalvedex.cache.FeedRotatorTask;
import com.jalvedex.cache.FeedSocialDelegate;
import com.jalvedex.cache.Logger;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.cache.R;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.cache.UrlRequest;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.view.LazyImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPYFeedView extends FrameLayout implements ViewSwitcher.ViewFactory {
	public static int selectedIndex=-1;
	private Context context=null;
	private JSONObject[] newsItems=null;
	private UrlRequest request;
	private FeedRequestListener requestDelegate;
	private FeedSocialDelegate	socialDelegate;
	private RelativeLayout container = null;
	private LazyImageView			avatarImage=null;
	private LazyImageView[] friendImages=null;
	private FeedRotator newsTask=null;
	private int textColor=Color.WHITE;
	private TextView badgeView=null;
	private boolean runEnabled=true;
	private RelativeLayout.LayoutParams textParams=null;
	private RelativeLayout.LayoutParams[] friendParams = null;
	private RelativeLayout.LayoutParams avatarParams=null;
	private TextSwitcher textSwitcher;
	private static String welcomeText=Papaya.getString("papaya_welcome");

	// dimensions chosen in caculateXY
	private int avatarLeftMargin, smallSpacing, friendRightMargin, overlapOffset, largeFriendSize, newsTextSize, friendSize, badgeTextSize;
	private String layoutName = "banner"; // phone

	public LazyImageView getAvaImage() {
		return avatarImage;
	}

	public LazyImageView[] getFriendsArray() {
		return friendImages;
	}
	protected TextSwitcher getSw(){
		return textSwitcher;
	}
	public UrlRequest getReq() {
		return request;
	}
	public int getTextColor() {
		return textColor;
	}

	public boolean isenableRun() {
		return runEnabled;
	}

	private void _intBannerView(Context context, AttributeSet attrs, int defStyle) {
		this.caculateXY();
		inflate(getContext(), R.layoutID(layoutName), this);
		this.context = context;
		avatarImage = (LazyImageView) findViewById(R.id("avaicon"));
		container = (RelativeLayout) findViewById(R.id("lowlinear"));
		friendParams = new RelativeLayout.LayoutParams[4];
		avatarParams = new RelativeLayout.LayoutParams(friendSize, friendSize);
		friendImages = new LazyImageView[4];
		friendImages[0] = (LazyImageView) findViewById(R.id("friends1"));
		friendImages[1] = (LazyImageView) findViewById(R.id("friends2"));
		friendImages[2] = (LazyImageView) findViewById(R.id("friends3"));
		friendImages[3] = (LazyImageView) findViewById(R.id("friends4"));
		badgeView = (TextView) findViewById(R.id("bannumber"));
		badgeView.setTextSize(badgeTextSize);
		badgeView.setText("");
		badgeView.setTextColor(Color.WHITE);
		badgeView.setTypeface(Typeface.DEFAULT_BOLD);
		badgeView.setVisibility(View.GONE);
		final PPYFeedView feedView = this;
		textSwitcher = (TextSwitcher) findViewById(R.id("bantext"));
		textSwitcher.setFactory(this);
		textSwitcher.setText(PPYFeedView.welcomeText);
		this.textSwitcher.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View view) {
				Analytics.trackEvent("Client_SDK_SNSaccesses", " click_feedbar",
						feedView.getPackageName(feedView.getContext()), 1);
				if (SocialInternalBase.getInstance().isForceShowWelcome()) {
					try {
						SocialInternalBase.getInstance().showWelcome(Papaya.getApplicationContext());
					} catch (Exception e) {
						Logger.e(e, "Failed to showWelcome");
					}
				} else {
					if (newsItems == null || newsItems.length == 0) {
						AppNavigator.openPRIALink(feedView.getContext(), "static_home", "home");
					} else {
						try {
							if (PPYFeedView.selectedIndex >= 0 && 
									feedView.newsItems[PPYFeedView.selectedIndex].getInt("newsformat") == 1) {
								String chestSource = feedView.newsItems[PPYFeedView.selectedIndex].getString("chest_soure");
								String path = PapayaConfigBase.socialUrl + chestSource;
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(path);
								intent.setData(content_url);
								feedView.getContext().startActivity(intent);
							} else {
								if (PPYFeedView.selectedIndex == 0) {
									final TextView tvcurrent = (TextView) feedView.textSwitcher.getCurrentView();
									final CharSequence text = tvcurrent.getText();
									final String welcome1 = Papaya.getString("papaya_welcome");
									final boolean showsWelcome = text.equals(welcome1);
									if (showsWelcome) {
										AppNavigator.openPRIALink(feedView.getContext(), "static_home", "home");
									} else {
										if ("".equals(feedView.newsItems[PPYFeedView.selectedIndex].getString("tabname"))) {
											final String url = feedView.newsItems[PPYFeedView.selectedIndex].getString("url");
											AppNavigator.openPRIALink(feedView.getContext(), url);
										} else {
											AppNavigator.openPRIALink(feedView.getContext(), "static_home", 
													feedView.newsItems[PPYFeedView.selectedIndex].getString("tabname"));
										}
									}
								} else {
									if ("".equals(feedView.newsItems[PPYFeedView.selectedIndex].getString("tabname"))) {
										final String url = feedView.newsItems[PPYFeedView.selectedIndex].getString("url");
										AppNavigator.openPRIALink(feedView.getContext(), url);
									} else {
										AppNavigator.openPRIALink(feedView.getContext(), "static_home", feedView.newsItems[PPYFeedView.selectedIndex]
												.getString("tabname"));
									}
								}
							}
						} catch (JSONException e) {
							Logger.e("failed openRPINALink error: %s", e);
						}
					}
				}
			}
		});
		Animation animin;
		Animation animout;
		animin = AnimationUtils.loadAnimation(getContext(), R.animID("fade_in"));
		animout = AnimationUtils.loadAnimation(getContext(), R.animID("fade_out"));
		this.textSwitcher.setInAnimation(animin);
		this.textSwitcher.setOutAnimation(animout);
		requestDelegate = new FeedRequestListener(this);
		socialDelegate = new FeedSocialDelegate(this);
		SocialInternalBase.getInstance().addDelegate(socialDelegate, true);
		this.setURL(false);
	}

	private void caculateXY() {
		// if device is a tablet
		if (CacheConfig.isTabletDevice(getContext())) {
			avatarLeftMargin = ThreadUtils.rp(36);
			smallSpacing = ThreadUtils.rp(8);
			friendRightMargin = ThreadUtils.rp(40);
			overlapOffset = ThreadUtils.rp(25);
			largeFriendSize = ThreadUtils.rp(60);
			newsTextSize = 20;
			friendSize = ThreadUtils.rp(40);
			layoutName = "banner_h";
			badgeTextSize = 15;
		} else { // phone
			avatarLeftMargin = ThreadUtils.rp(18);
			smallSpacing = ThreadUtils.rp(4);
			friendRightMargin = ThreadUtils.rp(8);
			overlapOffset = ThreadUtils.rp(15);
			largeFriendSize = ThreadUtils.rp(60);
			newsTextSize = 11;
			friendSize = ThreadUtils.rp(24);
			layoutName = "banner";
			badgeTextSize = 9;
		}
	}

	public PPYFeedView(Context context) {
		super(context);
		_intBannerView(context, null, 0);
	}

	public PPYFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_intBannerView(context, attrs, 0);
	}

	public PPYFeedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		_intBannerView(context, attrs, defStyle);
	}

	protected String getPackageName(Context context) {
		return context.getPackageName();
	}

	public void receivData(String result) {
		PPYFeedView.selectedIndex = -1;
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(result);
		} catch (Exception e) {
			Logger.e(e, "JSONArray error");
		}
		if (jsonArray != null && jsonArray.length() > 1) {
			this.newsItems = null;
			this.newsItems = new JSONObject[jsonArray.length() - 1];
			Integer number = 0;
			for (int i = 0; i < jsonArray.length() - 1; i++) {
				this.newsItems[i] = NetUtils.getJsonObject(jsonArray, i + 1);
			}
			try {
				JSONObject numberjson = (JSONObject) jsonArray.get(0);
				number = (Integer) numberjson.get("newslen");
				Logger.d("number of  bannernews %d", number);
			} catch (JSONException e) {
				Logger.e(e, "error in jsonarray ");
			}
			String needString = "";

			if (number.intValue() > 9) {
				needString = "9+";
			} else {
				needString = number.toString();
			}
			final String text = needString;
			ThreadUtils.runInHandlerThread(new Runnable() {
				@Override
				public final void run() {
					badgeView.setText(text);
					if (text.equals("0")) {
						badgeView.setVisibility(View.GONE);
					} else {
						badgeView.setVisibility(View.VISIBLE);
					}
				}
			});
			this.setRunThread(true);
		} else {
			this.newsItems = new JSONObject[0];
			ThreadUtils.runInHandlerThread(new Runnable() {
				@Override
				public final void run() {
					badgeView.setVisibility(View.GONE);
					((TextView)textSwitcher.getCurrentView()).setText(Papaya.getString("papaya_welcome"));
					setRunThread(false);
				}
			});
		}
	}

	public void removeAnimation() {
		if (this.textSwitcher != null) {
			this.textSwitcher.setInAnimation(null);
			this.textSwitcher.setOutAnimation(null);
		}
	}

	protected void runHandle() {
		if (this.newsItems != null) {
			if (this.newsItems == null || this.newsItems.length != 0) {
				ThreadUtils.post(new Runnable() {
					@Override
					public final void run() {
						newsTask = new FeedRotator(PPYFeedView.this, newsItems);
						FeedRotator rotator = newsTask;
						if (rotator.feedItems != null && (rotator.feedItems == null || rotator.feedItems.length != 0)) {
							rotator.post(new FeedRotatorTask(rotator));
						}
					}
				});
			}
		}
	}

	public void setAvaImage(LazyImageView avaImage) {
		this.avatarImage = avaImage;
	}

	public void setRunThread(boolean running) {
		this.setenableRun(running);
		if (this.isenableRun()&&this.textSwitcher!=null) {
			if (this.newsTask != null) {
				this.newsTask.feedItems = null;
				this.newsTask=null;
			}
			PPYFeedView.this.runHandle();
		} else {
			if (this.newsTask != null) {
				this.newsTask.feedItems = null;
				this.newsTask = null;
			}
		}
	}
	@Override
	public View makeView() {
		TextView text = new TextView(getContext());
		text.setTextColor(this.textColor);
		text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		text.setLayoutParams(lp);
		text.setEllipsize(TextUtils.TruncateAt.END);
		text.setTextSize(newsTextSize);
		return text;
	}
	
	public void setenableRun(boolean enablerun) {
		this.runEnabled = enablerun;
	}

	protected void setSw(TextSwitcher sw) {
		this.textSwitcher = sw;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		if (this.textSwitcher != null) {
			TextView current = (TextView) this.textSwitcher.getCurrentView();
			current.setTextColor(textColor);
			TextView next = (TextView) this.textSwitcher.getNextView();
			next.setTextColor(textColor);
		}
	}

	public void setURL(boolean clear) {
		if (clear || avatarImage.getDrawable() == null) {
			if (PapayaConnection.getInstance().isConnected()) {
				final String avatarUrl = PPYSocial.getAvatarUrlString(PapayaConnection.getInstance().getUID());
				avatarImage.setImageUrl(avatarUrl);
			}
		}
		if (clear || this.newsItems == null) {
			if (PapayaConnection.getInstance().isConnected()) {
				final String newsUrlString = PapayaConfigBase.socialUrl + "bannernews_v2?uid="
						+ PapayaConnection.getInstance().getUID() + "&identifier=" + PapayaConfigBase.packageName;
				if (this.request == null || !newsUrlString.equals(String.valueOf(this.request.getUrl()))) {
					this.request = new UrlRequest(NetUtils.createURL(newsUrlString), false);
				}
				this.request.setDelegate(this.requestDelegate);
				this.request.start(true);
			}
		}
	}
	/**
	 * @param layoutID
	 * <br>0: avatar with the news text
	 * <br>1: one large friend image with the news text
	 * <br>2: four friend images with the news text
	 */
	public void updateLayout(int layoutID, String newsText){
		this.container.removeAllViews();
		int index=0;
		switch (layoutID){
		case 0:
			for(index=0;index<friendImages.length;index++){
				friendImages[index].setVisibility(View.INVISIBLE);
			}
			avatarImage.setId(1);
			avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			avatarParams.leftMargin = avatarLeftMargin;
			avatarParams.addRule(RelativeLayout.CENTER_VERTICAL);
			container.addView(avatarImage, avatarParams);
			textParams = new RelativeLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			textParams.addRule(RelativeLayout.RIGHT_OF,1);
			container.addView(textSwitcher, textParams);
			textParams.leftMargin= smallSpacing;
			avatarImage.setVisibility(View.VISIBLE);
			break;
		case 1:
			for(index=0;index<friendImages.length;index++){
				friendImages[index].setVisibility(View.INVISIBLE);
			}
			avatarImage.setId(1);
			avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			avatarParams.leftMargin =avatarLeftMargin;
			avatarParams.addRule(RelativeLayout.CENTER_VERTICAL);
			this.container.addView(avatarImage, avatarParams);
			avatarImage.setVisibility(View.INVISIBLE);
			this.friendImages[2].setId(5);
			this.friendImages[2].setVisibility(View.VISIBLE);
			this.friendImages[2].setBackgroundColor(Color.TRANSPARENT);
			this.friendParams[2] = new RelativeLayout.LayoutParams(this.largeFriendSize,this.largeFriendSize);
			this.friendParams[2].addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			this.friendParams[2].rightMargin = this.friendRightMargin;
			this.container.addView(this.friendImages[2], this.friendParams[2]);
			this.textParams = new RelativeLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			this.textParams.addRule(RelativeLayout.LEFT_OF, 5);
			this.textParams.addRule(RelativeLayout.RIGHT_OF, 1);
			this.textParams.leftMargin = this.smallSpacing - this.overlapOffset - ThreadUtils.rp(3);
			this.container.addView(this.textSwitcher, this.textParams);
			break;
		case 2:
			avatarImage.setId(1);
			avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			avatarParams.leftMargin =this.avatarLeftMargin;
			avatarParams.addRule(RelativeLayout.CENTER_VERTICAL);
			this.container.addView(avatarImage, avatarParams);
			avatarImage.setVisibility(View.INVISIBLE);
			for(index=0;index<friendImages.length;index++){
					this.friendImages[index].setVisibility(View.VISIBLE);
					this.friendImages[index].setId(index+3);
					this.friendImages[index].setBackgroundColor(Color.WHITE);
					this.friendParams[index] = new RelativeLayout.LayoutParams(this.friendSize,this.friendSize);
					this.friendParams[index].addRule(RelativeLayout.CENTER_VERTICAL);
					this.friendParams[index].rightMargin=smallSpacing;
			}
			this.friendParams[3].addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			this.friendParams[2].addRule(RelativeLayout.LEFT_OF, 6);
			this.friendParams[1].addRule(RelativeLayout.LEFT_OF, 5);
			this.friendParams[0].addRule(RelativeLayout.LEFT_OF, 4);
			for(index=0;index<friendImages.length;index++){
				this.container.addView(this.friendImages[index], this.friendParams[index]);
			}
			this.textParams = new RelativeLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			this.textParams.addRule(RelativeLayout.LEFT_OF, 3);
			this.textParams.addRule(RelativeLayout.RIGHT_OF, 1);
			this.textParams.leftMargin = this.smallSpacing - this.overlapOffset;
			this.container.addView(textSwitcher, textParams);
			break;
		}
		this.textSwitcher.setText(newsText);
		this.invalidate();
	}
	
	public void showRegister()
	{
		int times = SocialInternalBase.getInstance().initTimes;
		Logger.d("times = " + times);
		if( times == 3 || times == 6 || (times % 10 == 0 && times > 0 ))
		{
			ThreadUtils.showRegister(context, 1, true);
		}
		SocialInternalBase.getInstance().initTimes = 0;
	}
}
