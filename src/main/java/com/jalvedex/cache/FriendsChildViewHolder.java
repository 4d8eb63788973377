/*
 * Caches the avatar, title, subtitle, time and unread-badge views of one friends-list child row;
 * FriendsListAdapter creates one per inflated row and keeps it in the row's tag so recycled rows
 * skip the lookups.
 */
package com.jalvedex.cache;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.view.BadgeView;
import com.jalvedex.view.CardImageView;

public final class FriendsChildViewHolder {
	public CardImageView imageView;
	public TextView titleView;
	public TextView subtitleView;
	public TextView timeView;
	public BadgeView unreadBadge;

	public FriendsChildViewHolder(View view) {
		imageView = ((CardImageView) ThreadUtils.find(view, "image"));
		titleView = ((TextView) ThreadUtils.find(view, "title"));
		subtitleView = ((TextView) ThreadUtils.find(view, "subtitle"));
		timeView = ((TextView) ThreadUtils.find(view, "time"));
		unreadBadge = ((BadgeView) ThreadUtils.find(view, "unread"));
	}
}
