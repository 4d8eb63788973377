package com.jalvedex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.cache.ThreadUtils;

/**
 * A dialog built in code: an icon and title, the caller's view, and the negative, neutral and
 * positive buttons from left to right. While loading, a progress bar shows and the buttons are
 * disabled.
 */
public class OverlayCustomDialog extends Dialog {
	private ImageView iconView;
	private TextView titleView;
	private FrameLayout contentView;
	private ProgressBar loadingView;
	private LinearLayout buttonRow;
	private Button[] buttons = new Button[3];
	private String primaryButton;

	public OverlayCustomDialog(Context context) {
		super(context);
		// Must be called before setContentView, since window features can't be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int padding = ThreadUtils.rp(context, 8);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);

		LinearLayout titleRow = new LinearLayout(context);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		iconView = new ImageView(context);
		iconView.setVisibility(View.GONE);
		titleRow.addView(iconView, new LinearLayout.LayoutParams(ThreadUtils.rp(context, 32), ThreadUtils.rp(context, 32)));
		titleView = new TextView(context);
		titleView.setTextSize(17);
		titleView.setPadding(padding, 0, 0, 0);
		titleRow.addView(titleView);
		root.addView(titleRow);

		contentView = new FrameLayout(context);
		contentView.setPadding(0, padding, 0, padding);
		root.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		loadingView = new ProgressBar(context);
		loadingView.setIndeterminate(true);
		loadingView.setVisibility(View.GONE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		root.addView(loadingView, params);

		buttonRow = new LinearLayout(context);
		root.addView(buttonRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	/**
	 * Button slot of a DialogInterface button: negative, neutral, positive.
	 */
	private static int slot(int which) {
		// Any value other than negative or neutral goes to the positive slot.
		return which == DialogInterface.BUTTON_NEGATIVE ? 0 : which == DialogInterface.BUTTON_NEUTRAL ? 1 : 2;
	}

	private static String idName(int slot) {
		return slot == 0 ? "dialog_button_negative" : slot == 1 ? "dialog_button_neutral" : "dialog_button_positive";
	}

	public void setView(View view) {
		contentView.removeAllViews();
		contentView.addView(view);
	}

	public void setIcon(int resId) {
		iconView.setImageResource(resId);
		iconView.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setButton(final int which, CharSequence text, final DialogInterface.OnClickListener listener) {
		int slot = slot(which);
		if (buttons[slot] == null) {
			buttons[slot] = new Button(getContext());
			// Counts the buttons already present in lower slots so the row stays negative,
			// neutral, positive whatever the call order. E.g. positive added first sits at 0;
			// negative added next goes to 0 and pushes positive to 1.
			int index = 0;
			for (int i = 0; i < slot; i++) {
				if (buttons[i] != null) {
					index++;
				}
			}
			buttonRow.addView(buttons[slot], index, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		buttons[slot].setText(text);
		// Unlike AlertDialog, a tap does not dismiss the dialog; it stays open unless the listener
		// closes it.
		buttons[slot].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(OverlayCustomDialog.this, which);
				}
			}
		});
		refreshButtonBackgrounds();
	}

	/**
	 * Marks the button of this id name (dialog_button_negative, _neutral or _positive) as the main
	 * one, drawn with the primary button background.
	 */
	public void setButtonBackground(String buttonName) {
		primaryButton = buttonName;
		refreshButtonBackgrounds();
	}

	private void refreshButtonBackgrounds() {
		// Until a primary button is named, buttons keep their default background.
		if (primaryButton != null) {
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i] != null) {
					buttons[i].setBackgroundDrawable(Papaya.getDrawable(idName(i).equals(primaryButton) ? "button_bgs" : "second_button_bgs"));
				}
			}
		}
	}

	public void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
		setButtonsEnabled(false);
	}

	public void hideLoading() {
		loadingView.setVisibility(View.GONE);
		setButtonsEnabled(true);
	}

	public boolean isLoading() {
		// The progress bar's visibility is the only loading state; showLoading and hideLoading
		// keep it and the buttons' enabled state in step.
		return loadingView.getVisibility() == View.VISIBLE;
	}

	private void setButtonsEnabled(boolean enabled) {
		for (Button button : buttons) {
			if (button != null) {
				button.setEnabled(enabled);
			}
		}
	}
}
