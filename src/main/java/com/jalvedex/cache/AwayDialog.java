/*
 * Shows two sign-in choices, a Facebook image button and a second account button, each with a
 * small hint text. Each button's click goes to a listener supplied from outside. The two setters
 * only store the listeners, and setupViews, run from onCreate, copies them onto the buttons, so
 * they must be set before the dialog is first created.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.view.DynamicTextView;

public final class AwayDialog extends AccountDialog {
	private View.OnClickListener facebookListener;
	private View.OnClickListener papayaListener;

	public AwayDialog(Context context) {
		super(context);
	}

	@Override
	protected final void onCreate(Bundle bundle) {
		setContentView(R.layoutID("awy_dialog"));
		setupViews();
	}

	public final void setFacebokListener(
			View.OnClickListener onClickListener) {
		facebookListener = onClickListener;
	}

	public final void setPapayaListener(View.OnClickListener onClickListener) {
		papayaListener = onClickListener;
	}

	@Override
	protected final void setupViews() {
		((DynamicTextView) findViewByName("dialog_title"))
				.setText(Papaya.getString("away_title"));
		TextView textView = (TextView) findViewByName("facebookHint");
		textView.setText(Papaya.getString("away_facebook"));
		textView.setTextSize(10.0F);
		textView.setTextColor(-12303292);
		ImageButton imageButton = (ImageButton) findViewByName("faceBookButton");
		// The field is read at this moment, so a listener set after onCreate never reaches the
		// button.
		imageButton.setOnClickListener(this.facebookListener);
		TextView textView2 = (TextView) findViewByName("papayaHint");
		textView2.setText(Papaya.getString("away_papaya"));
		textView2.setTextSize(10.0F);
		textView2.setTextColor(-12303292);
		((ImageButton) findViewByName("papayaButton"))
				.setOnClickListener(papayaListener);
		// The Facebook button and its hint are made visible only in the GLOBAL region; in any
		// other region their visibility stays as the layout inflated it.
		if (SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.GLOBAL) {
			imageButton.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
		}
	}

	public final void showLoading() {
		showProgress();
	}
}
