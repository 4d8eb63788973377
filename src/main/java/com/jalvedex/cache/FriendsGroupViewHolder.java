/*
 * Caches the icon, label, expand indicator and action container of one friends-list group header;
 * FriendsListAdapter keeps it in the header's tag and refills the container on each bind.
 */
package com.jalvedex.cache;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class FriendsGroupViewHolder {
	public ImageView icon;
	public TextView label;
	public ImageView indicator;
	public LinearLayout actionsContainer;

	public FriendsGroupViewHolder(View view) {
		icon = ((ImageView) ThreadUtils.find(view, "icon"));
		label = ((TextView) ThreadUtils.find(view, "label"));
		indicator = ((ImageView) ThreadUtils.find(view, "group_indicator"));
		actionsContainer = ((LinearLayout) ThreadUtils.find(view, "actions_content"));
	}
}
