package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.cache.R;
import com.jalvedex.cache.ThreadUtils;

/**
 * One-part overlay: the caller's image beside a bold title and a message.
 */
public class OverlayTitleMessageView<IV extends ImageView> extends LinearLayout {
	private IV imageView;
	private TextView titleView;
	private TextView messageView;

	/**
	 * imageView comes from the caller, so getImageView returns it as IV without a cast.
	 */
	public OverlayTitleMessageView(Context context, IV imageView) {
		super(context);
		this.imageView = imageView;
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumWidth(ThreadUtils.rp(200));
		setBackgroundResource(R.drawableID("toast_bg"));
		int padding = ThreadUtils.rp(5);
		setPadding(padding, padding, padding, padding);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The image has a fixed square of ThreadUtils.rp(32) each way, and FIT_CENTER keeps its
		// aspect inside it.
		addView(imageView, new LinearLayout.LayoutParams(ThreadUtils.rp(32), ThreadUtils.rp(32)));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		// Left padding only, to space the texts from the image.
		texts.setPadding(padding, 0, 0, 0);
		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setTextSize(15.0F);
		texts.addView(titleView);
		messageView = new TextView(context);
		messageView.setTextColor(Color.WHITE);
		messageView.setTextSize(14.0F);
		texts.addView(messageView);
		addView(texts, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public IV getImageView() {
		return imageView;
	}

	public TextView getTitleView() {
		return titleView;
	}

	/**
	 * This returns the message line, not the title.
	 */
	public TextView getTextView() {
		return messageView;
	}
}
