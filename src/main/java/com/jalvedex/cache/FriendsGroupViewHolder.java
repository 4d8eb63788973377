package com.jalvedex.cache;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Looks up the group header's views once per inflated view. The names must match the ids in the
 * friends_group layout.
 */
public final class FriendsGroupViewHolder {
	public ImageView icon;
	public TextView label;
	public ImageView indicator;
	public LinearLayout actionsContainer;

	public FriendsGroupViewHolder(View view) {
		icon = ((ImageView) ViewUtils.find(view, "icon"));
		label = ((TextView) ViewUtils.find(view, "label"));
		indicator = ((ImageView) ViewUtils.find(view, "group_indicator"));
		actionsContainer = ((LinearLayout) ViewUtils.find(view, "actions_content"));
	}
}
