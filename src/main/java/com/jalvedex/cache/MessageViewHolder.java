package com.jalvedex.cache;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.view.CardImageView;

/**
 * The views of a message_friend row; its bubble takes the right-hand colors, the ones
 * ChatMessageViewHolder leaves.
 */
public final class MessageViewHolder {
	public CardImageView imageView;
	public TextView messageView;
	private TextView monthDayView;

	/**
	 * The layout must hold views with the ids image, message and month_day, of these types. The
	 * month label starts hidden until setMonth.
	 */
	public MessageViewHolder(View view) {
		imageView = ((CardImageView) ThreadUtils.find(view, "image"));
		messageView = ((TextView) ThreadUtils.find(view, "message"));
		monthDayView = ((TextView) ThreadUtils.find(view, "month_day"));
		removeMonth();
	}

	public void removeMonth() {
		monthDayView.setVisibility(View.GONE);
	}

	/**
	 * An index outside the color table falls back to color 0.
	 */
	public void setBubbleBackground(int colorIndex) {
		if (colorIndex < 0 || colorIndex >= ChatBubbleColors.chatColorsRight.length)
			colorIndex = 0;
		messageView.setBackgroundResource(R.drawableID(ChatBubbleColors.chatColorsRight[colorIndex]));
		// Padding is set after the background because setting a background resource can replace
		// the view's padding with the drawable's own.
		messageView.setPadding(ThreadUtils.rp(10), ThreadUtils.rp(5), ThreadUtils.rp(16), ThreadUtils.rp(8));
	}

	public void setMonth(String month) {
		monthDayView.setVisibility(View.VISIBLE);
		monthDayView.setText(month);
	}
}
