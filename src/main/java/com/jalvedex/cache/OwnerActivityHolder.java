/*
 * Keeps an activity through a weak reference, so the holder never keeps it alive; the getter
 * returns null once it is collected or cleared.
 */
package com.jalvedex.cache;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class OwnerActivityHolder<T extends Activity> {
	private WeakReference<T> ownerActivityRef;

	public T getOwnerActivity() {
		return (ownerActivityRef == null) ? null : ownerActivityRef.get();
	}

	public void setOwnerActivity(T ownerActivity) {
		if (ownerActivity == null) {
			ownerActivityRef = null;
		} else {
			ownerActivityRef = new WeakReference<T>(ownerActivity);
		}
	}
}
