package com.jalvedex.view;

import android.widget.BaseAdapter;

/**
 * While paused, notifyDataSetChanged is held back; setPaused(false) catches up with one refresh.
 */
public abstract class BasePausableAdapter extends BaseAdapter implements PausableAdapter {
	private boolean paused;

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		// Unpausing always notifies once, whether or not data changed meanwhile.
		if (!paused)
			notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		if (!paused)
			super.notifyDataSetChanged();
	}
}
