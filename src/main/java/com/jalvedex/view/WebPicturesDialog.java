package com.jalvedex.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PageView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;

/**
 * Shows the page's pictures one at a time: {"pictures": [url, ...], "index": first}, with buttons
 * to the previous and next one. Relative URLs are taken from the page's URL.
 */
public class WebPicturesDialog extends Dialog implements View.OnClickListener {
	private String[] pictures;
	private int index;
	private LazyImageView imageView;
	private Button previous;
	private Button next;

	public WebPicturesDialog(Activity activity, PageView webView, String json) {
		super(activity);
		JSONObject ctx = NetUtils.parseJsonObject(json);
		JSONArray urls = NetUtils.getJsonArray(ctx, "pictures");
		pictures = new String[urls == null ? 0 : urls.length()];
		for (int i = 0; i < pictures.length; i++) {
			String url = NetUtils.getJsonString(urls, i, "");
			// Only strings containing :// count as absolute; others are resolved against the page,
			// and the string is kept as it is when that gives null.
			URL absolute = url.contains("://") ? null : webView.newURI(url);
			pictures[i] = absolute != null ? absolute.toString() : url;
		}
		// Clamped to the list: with 5 pictures, index 9 gives 4 and -2 gives 0; with none, it is
		// 0.
		index = Math.max(0, Math.min(NetUtils.getJsonInt(ctx, "index", 0), pictures.length - 1));

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		imageView = new LazyImageView(activity);
		// Height 0 with weight 1 gives the image all the room above the buttons.
		root.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(activity);
		previous = new Button(activity);
		previous.setText("<");
		previous.setOnClickListener(this);
		buttons.addView(previous, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		next = new Button(activity);
		next.setText(">");
		next.setOnClickListener(this);
		buttons.addView(next, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
		showPicture();
	}

	private void showPicture() {
		if (pictures.length > 0) {
			// Cleared first so the previous picture does not stay while the next one loads.
			imageView.setImageDrawable(null);
			imageView.setImageUrl(pictures[index]);
		}
		// Disabling the buttons at the ends keeps index in the array for onClick; with no pictures
		// both are off.
		previous.setEnabled(index > 0);
		next.setEnabled(index < pictures.length - 1);
	}

	public void onClick(View view) {
		// Any view other than next counts as previous.
		index += view == next ? 1 : -1;
		showPicture();
	}
}
