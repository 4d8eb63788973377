package com.jalvedex.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;

/**
 * A scrolling row of avatars: {"items": [{"image": url, "text": name, "action": ...}, ...],
 * "selected": index}. Image URLs are taken from the page's URL. A tap selects the avatar and runs
 * its action, or calls back onAvatarBarTapped(index).
 */
public class AvatarBar extends HorizontalScrollView {
	private LinearLayout row;
	private PageView webView;
	private int selectedIndex = -1;

	public AvatarBar(Activity activity) {
		super(activity);
		row = new LinearLayout(activity);
		row.setGravity(Gravity.CENTER_VERTICAL);
		addView(row);
	}

	public void refreshWithCtx(JSONObject ctx, URL baseUrl) {
		clearResources();
		JSONArray items = NetUtils.getJsonArray(ctx, "items");
		// A missing or empty "items" list shows a placeholder text instead of avatars.
		if (items == null || items.length() == 0) {
			TextView empty = new TextView(getContext());
			empty.setText(Papaya.getString("avatarbar_empty"));
			row.addView(empty);
			return;
		}
		// 48 is passed through ThreadUtils.rp together with the context to get the avatar's side
		// length.
		int size = ThreadUtils.rp(getContext(), 48);
		for (int i = 0; i < items.length(); i++) {
			final int index = i;
			final JSONObject item = NetUtils.getJsonObject(items, i);
			LinearLayout cell = new LinearLayout(getContext());
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setGravity(Gravity.CENTER_HORIZONTAL);
			UserImageView image = new UserImageView(getContext());
			String url = NetUtils.getJsonString(item, "image");
			// Relative image paths are resolved against baseUrl. Absolute URLs (containing "://")
			// and null are passed on as given.
			URL imageUrl = url == null || url.contains("://") ? null : NetUtils.createURL(url, baseUrl);
			image.setImageUrl(imageUrl != null ? imageUrl.toString() : url);
			cell.addView(image, new LinearLayout.LayoutParams(size, size));
			TextView label = new TextView(getContext());
			label.setText(NetUtils.getJsonString(item, "text", ""));
			cell.addView(label);
			cell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectButton(index, true);
					if (webView != null) {
						String action = NetUtils.getJsonString(item, "action");
						if (!StringUtils.isEmpty(action)) {
							webView.callJS(action);
						} else {
							// Used only when the item has no "action" script; index is the item's
							// position in "items".
							webView.callJSFunc("onAvatarBarTapped(%d)", index);
						}
					}
				}
			});
			row.addView(cell);
		}
		// Default -1 leaves every avatar unselected.
		selectButton(NetUtils.getJsonInt(ctx, "selected", -1), true);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Selecting an avatar unselects the one selected before.
	 */
	public void selectButton(int index, boolean selected) {
		// Any index is stored, even one with no matching child; then no avatar appears selected,
		// yet getSelectedIndex returns it.
		if (selected) {
			selectedIndex = index;
		} else if (index == selectedIndex) {
			selectedIndex = -1;
		}
		for (int i = 0; i < row.getChildCount(); i++) {
			row.getChildAt(i).setSelected(i == selectedIndex);
		}
	}

	public void scrollToItem(int index, boolean animated) {
		// Indices out of range are ignored.
		if (index >= 0 && index < row.getChildCount()) {
			int x = row.getChildAt(index).getLeft();
			if (animated) {
				smoothScrollTo(x, 0);
			} else {
				scrollTo(x, 0);
			}
		}
	}

	/**
	 * Drops the avatars.
	 */
	public void clearResources() {
		// Also resets the selection to -1, since the old indices no longer refer to anything.
		row.removeAllViews();
		selectedIndex = -1;
	}

	public void setWebView(PageView webView) {
		this.webView = webView;
	}
}
