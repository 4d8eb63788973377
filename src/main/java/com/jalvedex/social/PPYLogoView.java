package com.jalvedex.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.cache.Analytics;
import com.jalvedex.cache.AppNavigator;
import com.jalvedex.cache.Logger;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.cache.R;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.cache.UrlRequest;
import com.jalvedex.social.internal.SocialInternalBase;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYLogoView extends ImageView implements UrlRequest.RequestDelegate,PPYSocial.Delegate{
	private Drawable currentDrawable = null;
	private Drawable pressedDrawable = null;

	public PPYLogoView(Context context) {
		super(context);
		this.context=context;
		init();
	}
	public PPYLogoView(Context context,AttributeSet attr){
		super(context,attr);
		this.context=context;
		this.currentDrawable=this.getDrawable();
		if (this.currentDrawable instanceof BitmapDrawable) {
			this.currentDrawable.getBounds();
			((BitmapDrawable)this.getDrawable()).getBitmap();
		}
		this.badgeSize = ThreadUtils.rp(12);
		this.textSize = ThreadUtils.rp(12);
		init();
	}
	public PPYLogoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		this.currentDrawable=this.getDrawable();
		this.badgeSize = ThreadUtils.rp(12);
		this.textSize = ThreadUtils.rp(12);
		init();
	}

	private Paint paint;
	private int badgeSize = 12;
	private Context context;
	private Bitmap bitmap = null;

	private int textSize = 12;
	private int count = 0;
	private boolean hasBadge = false;
	private boolean requesting = false;
	private String countText = "1";
	private void drawBitmap(Canvas canvas) {
		canvas.drawBitmap(bitmap, null, new RectF(new Rect(getWidth()
				- badgeSize * 2, 0, getWidth(), badgeSize * 2)), paint);
	}
	private void drawText(Canvas canvas) {
		paint.setTextSize(textSize);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		int textHeight = (int) (Math.ceil(fm.bottom - fm.top) / 2 - fm.bottom);
		canvas.drawText(countText, getWidth() - badgeSize, textHeight
				+ badgeSize - 1, paint);
	}
	private void init() {
		paint = new Paint();
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawableID("banner_notification"));
		PPYSocial.addDelegate(this);
		final PPYLogoView logoView = PPYLogoView.this;
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				AppNavigator.openPRIALink(logoView.getContext(), "static_home", "home");				
				Analytics.trackEvent("Client_SDK_SNSaccesses", " click_logview", logoView.getPackageName(logoView.getContext()), 1);
			}
		});
		startRequest();
	}

	protected String getPackageName(Context context) {
		return context.getPackageName();
	}

	@Override
	public void onAccountChanged(int errCode, int oldType) {
		Logger.w("onAccountChanged!!");
		showRegister();
		startRequest();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (currentDrawable != null) {
			currentDrawable.setBounds(0, badgeSize * 2 * 1 / 4, getWidth()
					- badgeSize * 2 * 1 / 4, getHeight());
			currentDrawable.draw(canvas);
		}
		if (hasBadge) {
			drawBitmap(canvas);
			drawText(canvas);
		}
	}

	@Override
	public void onScoreUpdated() {

	}

	@Override
	public void onSessionUpdated() {
		showRegister();
		startRequest();
	}

	@Override
	public void requestFailed(UrlRequest request, int statusCode) {
		requesting = false;
		Logger.w("requestFailed statuscode = %d ", statusCode);

	}

	@Override
	public void requestFinished(UrlRequest request) {
		requesting = false;
		String finished = StringUtils.utf8String(request.getData(), null);
		Logger.d("finished content = %s", finished);
		JSONObject json = NetUtils.parseJsonObject(finished);
		try {
			count = json.getInt("notificationCnt");
		} catch (JSONException e) {
			Logger.e("logo view get data from json error");
		}
		if (count > 99) {
			count = 99;
		} else if (count < 0) {
			count = 0;
		}
		countText = Integer.valueOf(count).toString();
		if (count <= 0) {
			hasBadge = false;
		} else {
			hasBadge = true;
		}
		postInvalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		this.currentDrawable = this.getDrawable();
		this.invalidate();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		this.currentDrawable = this.getDrawable();
		this.invalidate();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		this.currentDrawable = this.getDrawable();
		this.invalidate();
	}

	private void setPress() {
		final PPYLogoView logoView = PPYLogoView.this;
		logoView.setOnTouchListener(new OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					logoView.currentDrawable = logoView.pressedDrawable;
					logoView.invalidate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					logoView.currentDrawable = getDrawable();
					logoView.invalidate();
				}
				return false;
			}
		});
	}

	public void setPressedImage(Bitmap bitmap) {
		pressedDrawable = new BitmapDrawable(bitmap);
		setPress();
	}

	public void setPressedImage(int pressedImageResource) {
		InputStream is = this.getContext().getResources()
				.openRawResource(pressedImageResource);
		pressedDrawable = new BitmapDrawable(is);
		setPress();
	}
	private void showRegister()
	{
		int times = SocialInternalBase.getInstance().initTimes;
		Logger.d("times = " + times);
		if( times == 3 || times == 6 || (times % 10 == 0 && times > 0 ))
		{
			ThreadUtils.showRegister(context, 1, true);
		}
		SocialInternalBase.getInstance().initTimes = 0;
	}
	private void startRequest() {
		if (PapayaConnection.getInstance().isConnected()) {
			String rpiaLink = PapayaConfigBase.socialUrl
					+ "getunread_Notifications_amt?uid="
					+ PapayaConnection.getInstance().getUID();
			if (!requesting) {
				UrlRequest request = new UrlRequest(
						NetUtils.createURL(rpiaLink), false);
				request.setDelegate(this);
				request.start(true);
				requesting = true;
			}
		}
	}

}
