/*
 * Runnable that stores a badge value under a key in the open EntryActivity and then redraws its
 * badges. If no EntryActivity is found, it does nothing.
 */
package com.jalvedex.cache;

import com.jalvedex.base.EntryActivity;

final class SetBadgeValueTask implements Runnable {
	private String value;
	private String key;

	SetBadgeValueTask(String value, String key) {
		this.value = value;
		this.key = key;
	}

	@Override
	public final void run() {
		EntryActivity entryActivity = AppNavigator
				.findActivity(EntryActivity.class);
		if (Logger.verbose)
			Logger.d("setFriendValue EntryActivity = %s value = %s",
					entryActivity, this.value);
		if (entryActivity != null) {
			// The local value is set before the refresh, so the redraw shows it.
			entryActivity.setLocalBadgeValue(this.key, this.value);
			entryActivity.refreshBadgeValues();
		}
	}
}
