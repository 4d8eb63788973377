package com.jalvedex.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvedex.cache.ChatMessage;
import com.jalvedex.cache.R;
import com.jalvedex.cache.ThreadUtils;

/**
 * A grid of the 42 chat emoticons; tapping one hands its code, the text that ChatMessage turns
 * back into the picture, to the delegate.
 */
public class EmoticonPanelView extends GridView implements AdapterView.OnItemClickListener {
	public interface Delegate {
		void onEmoticonSelected(EmoticonPanelView panel, int position, String emoticon);
	}

	/**
	 * 42 emoticons fill 6 rows of the 7 columns set below.
	 */
	private static final int EMOTICON_COUNT = 42;
	private Delegate delegate;

	public EmoticonPanelView(Context context) {
		super(context);
		setNumColumns(7);
		setAdapter(new BaseAdapter() {
			public int getCount() {
				return EMOTICON_COUNT;
			}

			public Object getItem(int position) {
				return ChatMessage.getEmoticonString(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled cell when the grid passes one, instead of creating a new
				// view.
				ImageView view = convertView instanceof ImageView ? (ImageView) convertView
						: new ImageView(getContext());
				view.setLayoutParams(new AbsListView.LayoutParams(ThreadUtils.rp(40), ThreadUtils.rp(40)));
				// Drawables are looked up by name, e0 to e41, so their names must follow emoticon
				// positions.
				view.setImageResource(R.drawableID("e" + position));
				return view;
			}
		});
		setOnItemClickListener(this);
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (delegate != null)
			delegate.onEmoticonSelected(this, position, ChatMessage.getEmoticonString(position));
	}
}
