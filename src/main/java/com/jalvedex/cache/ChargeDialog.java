/*
 * Shows a series of status screens inside one dialog by swapping its whole content frame. Each
 * set...State method builds its view tree in code and passes it to updateLayoutInMain, which
 * clears the frame, inserts the new tree and shows the dialog if it is hidden. The constructor
 * makes three shared button listeners: one dismisses and raises CLOSE, one only dismisses, and one
 * raises REFRESH and leaves the dialog open. The content view is also set in the constructor, so
 * contentLayout is ready before any state is requested.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.Papaya;

public final class ChargeDialog extends BaseDialog {
	private Context context;
	private FrameLayout contentLayout;
	private View.OnClickListener closeListener;
	private View.OnClickListener refreshListener;
	private View.OnClickListener dismissListener;
	private int secondaryColor = -8947849;

	public ChargeDialog(Context context) {
		super(context);
		this.context = getContext();
		this.closeListener = new CloseClickListener(this);
		this.refreshListener = new RefreshClickListener(this);
		this.dismissListener = new DismissClickListener(this);
		// This is set here rather than in onCreate so findViewByName can resolve the content frame
		// at once, and state methods work before show.
		setContentView(R.layoutID("simple_custom_dialog"));
		contentLayout = ((FrameLayout) findViewByName("dialog_custom_content"));
	}

	private void setButtonStylePrimary(Button button) {
		button.setTextColor(-1);
		button.setTextSize(14.0F);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setBackgroundDrawable(Papaya.getDrawable("button_bgs"));
		button.setFocusable(true);
		button.setClickable(true);
		// Padding comes after the background because setting a background drawable can replace the
		// view's padding.
		button.setPadding(0, 0, 0, ThreadUtils.rp(2));
	}

	private void setButtonStyleSecondary(Button button) {
		// Starts from the primary style so size, typeface, focus and click settings are shared,
		// then overrides the color and background.
		setButtonStylePrimary(button);
		button.setTextColor(secondaryColor);
		button.setBackgroundDrawable(Papaya.getDrawable("second_button_bgs"));
		// Applied again because the new background drawable can reset the padding the primary
		// style set.
		button.setPadding(0, 0, 0, ThreadUtils.rp(2));
	}

	private void updateLayout(View view) {
		// Removing first keeps exactly one state screen in the frame; a null view just leaves it
		// empty.
		contentLayout.removeAllViews();
		if (view != null)
			contentLayout.addView(view);
		if (!isShowing())
			show();
	}

	private void updateLayoutInMain(final View view) {
		// On the main thread the swap happens at once. Otherwise it is wrapped in a Runnable for
		// ThreadUtils.runInHandlerThread instead of touching views from the calling thread.
		if (ThreadUtils.isMainThread())
			updateLayout(view);
		else
			ThreadUtils.runInHandlerThread(new Runnable() {
				@Override
				public final void run() {
					updateLayout(view);
				}
			});
	}

	@Override
	protected final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	/**
	 * A message box of fixed height rp(85) is pinned to the top (rule 10, ALIGN_PARENT_TOP). A
	 * single OK button is centred along the bottom (rules 12 and 14) and dismisses and raises
	 * CLOSE.
	 */
	public final void setDoneState() {
		int messageHeight = ThreadUtils.rp(85);
		RelativeLayout layout = new RelativeLayout(context);
		layout.setGravity(17);
		TextView textView = new TextView(context);
		textView.setText(Papaya.getString("charge_done"));
		textView.setTextColor(-16777216);
		textView.setGravity(17);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				-1, messageHeight);
		params.addRule(10, -1);
		layout.addView(textView, params);
		Button button = new Button(context);
		button.setText(Papaya.getString("alert_button_ok"));
		setButtonStylePrimary(button);
		button.setOnClickListener(closeListener);
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(
				ThreadUtils.rp(100), ThreadUtils.rp(26));
		res.addRule(12, -1);
		res.addRule(14);
		layout.addView(button, res);
		layout
				.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
		updateLayoutInMain(layout);
	}

	/**
	 * Builds a vertical stack: the message, then a row of two buttons. The secondary "other"
	 * button sits at the left (rule 9) and dismisses, then raises CLOSE. The primary "continue"
	 * button sits at the right (rule 11) and only dismisses.
	 */
	public final void setSemiDoneState() {
		int messageHeight = ThreadUtils.rp(85);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(1);
		linearLayout.setGravity(17);
		TextView textView = new TextView(context);
		textView.setText(Papaya.getString("charge_semidone"));
		textView.setTextColor(-16777216);
		textView.setGravity(17);
		linearLayout.addView(textView, new LinearLayout.LayoutParams(-1,
				messageHeight));
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setGravity(17);
		Button button = new Button(context);
		button.setText(Papaya.getString("charge_other"));
		setButtonStyleSecondary(button);
		button.setOnClickListener(closeListener);
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(
				ThreadUtils.rp(100), ThreadUtils.rp(26));
		res.addRule(9, -1);
		relativeLayout.addView(button, res);
		Button button2 = new Button(context);
		button2.setText(Papaya.getString("charge_continue"));
		setButtonStylePrimary(button2);
		button2.setOnClickListener(dismissListener);
		RelativeLayout.LayoutParams res2 = new RelativeLayout.LayoutParams(
				ThreadUtils.rp(100), ThreadUtils.rp(26));
		res2.addRule(11, -1);
		relativeLayout.addView(button2, res2);
		linearLayout.addView(relativeLayout, new LinearLayout.LayoutParams(-1,
				-1));
		updateLayoutInMain(linearLayout);
	}

	/**
	 * The caller's text is placed before the hint string. Cancel (left) only dismisses, while
	 * refresh (right) raises REFRESH and keeps the dialog open, so a later state call can replace
	 * this screen.
	 */
	public final void setSlowHintState(String text) {
		int messageHeight = ThreadUtils.rp(85);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(1);
		linearLayout.setGravity(17);
		TextView textView = new TextView(context);
		textView.setText(text + Papaya.getString("charge_slowhint"));
		textView.setTextColor(-16777216);
		textView.setGravity(17);
		linearLayout.addView(textView, new LinearLayout.LayoutParams(-1,
				messageHeight));
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setGravity(17);
		Button button = new Button(context);
		button.setText(Papaya.getString("base_cancel"));
		button.setId(1);
		setButtonStyleSecondary(button);
		button.setOnClickListener(dismissListener);
		RelativeLayout.LayoutParams res = new RelativeLayout.LayoutParams(
				ThreadUtils.rp(100), ThreadUtils.rp(26));
		res.addRule(9, -1);
		relativeLayout.addView(button, res);
		Button button2 = new Button(context);
		button2.setText(Papaya.getString("charge_refresh"));
		setButtonStylePrimary(button2);
		button2.setOnClickListener(refreshListener);
		RelativeLayout.LayoutParams res2 = new RelativeLayout.LayoutParams(
				ThreadUtils.rp(100), ThreadUtils.rp(26));
		res2.addRule(11, -1);
		relativeLayout.addView(button2, res2);
		LinearLayout.LayoutParams res3 = new LinearLayout.LayoutParams(-1, -1);
		res3.bottomMargin = ThreadUtils.rp(5);
		linearLayout.addView(relativeLayout, res3);
		updateLayoutInMain(linearLayout);
	}

	/**
	 * Builds a horizontal row: an animated progress image, then a waiting message. State "refresh"
	 * selects the refresh wording and any other string selects the plain one; a null state throws
	 * NullPointerException at equals.
	 */
	public final void setWaitingState(String state) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(0);
		linearLayout.setGravity(17);
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(R.drawableID("checkin_progress"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
		params.leftMargin = ThreadUtils.rp(8);
		linearLayout.addView(imageView, params);
		// The animation resource is looked up by name in the app's own package at run time rather
		// than through a generated id.
		imageView.setAnimation(AnimationUtils.loadAnimation(context,
				context.getResources().getIdentifier(
						"ppy_checkin_progress_anim", "anim",
						getContext().getPackageName())));
		TextView textView = new TextView(context);
		if (state.equals("refresh"))
			textView.setText(Papaya.getString("charge_refresh_waiting"));
		else
			textView.setText(Papaya.getString("charge_waiting"));
		textView.setTextColor(-16777216);
		textView.setGravity(17);
		Logger.w("size of TextView default is = %f", textView.getTextSize());
		params = new LinearLayout.LayoutParams(-1, -1);
		params.gravity = 17;
		// The negative left margin pulls the text toward the image, partly undoing the image's own
		// margin.
		params.leftMargin = -ThreadUtils.rp(5);
		linearLayout.addView(textView, params);
		updateLayoutInMain(linearLayout);
	}

	/**
	 * Empty, because all content is built by the state methods.
	 */
	@Override
	protected final void setupViews() {
	}
}
