package com.jalvedex.analytics;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jalvedex.cache.Analytics;
import com.jalvedex.cache.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the store's install referrer (com.android.vending.INSTALL_REFERRER), keeps it, and
 * reports it once as an analytics event. The referrer is a URL query such as
 * "utm_source=a&amp;utm_medium=b".
 */
public class PPYReferralReceiver extends BroadcastReceiver {
	private static final String PREFERENCES = "ppy_referral";

	private static SharedPreferences preferences(Context context) {
		// MODE_PRIVATE keeps the file readable by this app alone.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// An empty referrer is ignored so it never overwrites a kept one. A new referrer resets
		// reported, so it is reported again.
		if (!StringUtils.isEmpty(referrer))
			preferences(context).edit().putString("referrer", referrer).putBoolean("reported", false).commit();
	}

	/** The kept referrer, or "". */
	public static String getReferrer(Application application) {
		return preferences(application).getString("referrer", "");
	}

	/** The referrer's parameters as a JSON object. */
	public static JSONObject getReferralJSON(Application application) throws JSONException {
		JSONObject json = new JSONObject();
		// The leading "?" makes the kept text the URL's query, so "utm_source=a&utm_medium=b"
		// gives two parameters.
		Uri query = Uri.parse("?" + getReferrer(application));
		for (String name : query.getQueryParameterNames())
			json.put(name, query.getQueryParameter(name));
		return json;
	}

	public static String getReferrerValue(Application application, String name, String defaultValue) {
		String value = Uri.parse("?" + getReferrer(application)).getQueryParameter(name);
		return value != null ? value : defaultValue;
	}

	/**
	 * Reports a kept referrer that is not reported yet. Papaya's start calls this before it starts
	 * the tracker, so the tracker is started here first, or the event would be dropped.
	 */
	public static void sendReferrerReport(Application application) {
		SharedPreferences preferences = preferences(application);
		String referrer = preferences.getString("referrer", "");
		if (!StringUtils.isEmpty(referrer) && !preferences.getBoolean("reported", false)) {
			Analytics.initialize(application);
			Analytics.trackEvent("Client_SDK_referral", "install", referrer, 1);
			// Set only after trackEvent returns, so an exception there leaves the referrer to be
			// reported on the next call.
			preferences.edit().putBoolean("reported", true).commit();
		}
	}
}
