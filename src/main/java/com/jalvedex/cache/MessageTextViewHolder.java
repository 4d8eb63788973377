/*
 * Holds a row whose root view is itself the message TextView.
 */
package com.jalvedex.cache;

import android.view.View;
import android.widget.TextView;

public final class MessageTextViewHolder {
	public TextView messageView;

	public MessageTextViewHolder(View view) {
		messageView = ((TextView) view);
	}
}
