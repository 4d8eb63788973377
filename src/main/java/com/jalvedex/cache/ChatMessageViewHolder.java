/*
 * Caches the image, message and month-day views of one chat message row, hiding the month label
 * until setMonth is called and letting callers pick a bubble color by index from ChatBubbleColors.
 */
package com.jalvedex.cache;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.view.CardImageView;

public final class ChatMessageViewHolder {
	public CardImageView imageView;
	public TextView messageView;
	private TextView monthDayView;

	public ChatMessageViewHolder(View view) {
		imageView = ((CardImageView) ThreadUtils.find(view, "image"));
		messageView = ((TextView) ThreadUtils.find(view, "message"));
		monthDayView = ((TextView) ThreadUtils.find(view, "month_day"));
		monthDayView.setVisibility(View.GONE);
	}

	public final void removeMonth() {
		monthDayView.setVisibility(View.GONE);
	}

	public final void setBubbleBackground(int colorIndex) {
		// An index outside the left table, for example 9 or -1, falls back to 0, the green entry,
		// instead of throwing.
		if ((colorIndex < 0)
				|| (colorIndex >= ChatBubbleColors.chatColorsLeft.length)) {
			if (Logger.debugEnabled)
				Logger.w("chat color outOfIndex is %d", Integer.valueOf(colorIndex));
			colorIndex = 0;
		}
		messageView.setBackgroundResource(R.drawableID(ChatBubbleColors.chatColorsLeft[colorIndex]));
		// Setting a background can replace the view's padding with the drawable's own, so the
		// padding is applied after it.
		messageView.setPadding(ThreadUtils.rp(16), ThreadUtils.rp(5), ThreadUtils.rp(10), ThreadUtils.rp(8));
	}

	public final void setMonth(String month) {
		monthDayView.setVisibility(View.VISIBLE);
		monthDayView.setText(month);
	}
}
