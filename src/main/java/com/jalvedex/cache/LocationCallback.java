/*
 * Callback with two methods: onBestLocation receives an Android Location, and resumeMyLocation
 * takes no arguments.
 */
package com.jalvedex.cache;

import android.location.Location;

public interface LocationCallback {
	public void onBestLocation(Location location);
	public void resumeMyLocation();
}
