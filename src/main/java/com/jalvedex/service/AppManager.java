package com.jalvedex.service;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalvedex.Papaya;
import com.jalvedex.cache.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The applications installed on the device, for the web pages: names, lookups and launching.
 */
public final class AppManager {
	/**
	 * Set by initialize. Every other method uses packageManager, so calling one before initialize
	 * throws a NullPointerException.
	 */
	public static boolean INITIALIZED = false;
	private static PackageManager packageManager;

	private AppManager() {
	}

	public static void initialize(Application application) {
		packageManager = application.getPackageManager();
		INITIALIZED = true;
	}

	/** The label of the installed package, or null. */
	public static String getName(String packageName) {
		try {
			// Flags 0 are enough because only the label is read. A package that is not installed
			// gives null, which isInstalled relies on.
			ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
			return String.valueOf(packageManager.getApplicationLabel(info));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isInstalled(String packageName) {
		return getName(packageName) != null;
	}

	/** Whether an installed application has this label. */
	public static boolean isInstalledByName(String name) {
		// Scans every installed application with an exact, case-sensitive label match. Several
		// apps may share a label; the first match is enough.
		for (ApplicationInfo info : packageManager.getInstalledApplications(0))
			if (String.valueOf(packageManager.getApplicationLabel(info)).equals(name))
				return true;
		return false;
	}

	public static void launchApplication(String packageName) {
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		if (intent == null) {
			Logger.w("no launcher for %s", packageName);
			return;
		}
		// NEW_TASK is required because the launch goes through the application context rather than
		// an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Papaya.getApplicationContext().startActivity(intent);
	}

	/** The user-installed applications: [{"identifier", "name", "version"}, ...]. */
	public static JSONArray listInstalled2JSON() throws JSONException {
		JSONArray apps = new JSONArray();
		for (PackageInfo info : packageManager.getInstalledPackages(0)) {
			// Leaves out anything with FLAG_SYSTEM, including updated system apps, which keep that
			// flag.
			if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
				apps.put(new JSONObject().put("identifier", info.packageName)
						.put("name", String.valueOf(packageManager.getApplicationLabel(info.applicationInfo)))
						.put("version", info.versionCode));
		}
		return apps;
	}
}
