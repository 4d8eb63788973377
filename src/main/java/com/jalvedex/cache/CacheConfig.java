package com.jalvedex.cache;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * What the SDK knows of the device: its ids, network, storage and installed services.
 */
public final class CacheConfig {
	/** Below this much free internal storage the web cache is emptied at start. */
	private static final long MIN_FREE_BYTES = 2L * 1024 * 1024;

	public static String ANDROID_ID;
	/** The telephony device id where the app may read it, else ANDROID_ID. */
	public static String duid;
	public static String phoneNum;
	public static String wifiMac;
	/** Caches go to external storage when it is mounted and the app may write there. */
	public static boolean useExternalStorage = false;

	private CacheConfig() {
	}

	public static void initialize(Application application) {
		ANDROID_ID = ThreadUtils.getDeviceID(application);
		duid = ANDROID_ID;
		try {
			TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNum = telephony.getLine1Number();
			String deviceId = telephony.getDeviceId();
			if (!StringUtils.isEmpty(deviceId))
				duid = deviceId;
		} catch (Exception e) {
			Logger.i("no telephony ids: %s", e);
		}
		try {
			WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
			wifiMac = wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			Logger.i("no wifi mac: %s", e);
		}
		useExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& application.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/** Empties the web cache when internal storage runs low. */
	public static void checkFreeSpace(Application application) {
		try {
			StatFs stat = new StatFs(application.getFilesDir().getPath());
			long free = stat.getAvailableBytes();
			if (free < MIN_FREE_BYTES) {
				Logger.w("low storage (%d bytes free), clearing the web cache", free);
				CacheManagerBase.getWebCache().clearCache();
			}
		} catch (Exception e) {
			Logger.w(e, "Failed to check free space");
		}
	}

	public static boolean isNetworkAvailable(Application application) {
		try {
			ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = manager.getActiveNetworkInfo();
			return network != null && network.isConnected();
		} catch (Exception e) {
			Logger.w(e, "Failed to check the network");
			return false;
		}
	}

	public static boolean checkApkExist(String packageName) {
		try {
			Papaya.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean supportMarket() {
		return checkApkExist("com.android.vending");
	}

	public static boolean supportPicasa() {
		return checkApkExist("com.google.android.apps.uploader");
	}

	public static boolean isTabletDevice(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void getSystemInfo(JSONObject info, Application application) {
		try {
			DisplayMetrics metrics = application.getResources().getDisplayMetrics();
			info.put("model", Build.MODEL).put("brand", Build.BRAND).put("os", Build.VERSION.RELEASE)
					.put("sdk", Build.VERSION.SDK_INT).put("width", metrics.widthPixels)
					.put("height", metrics.heightPixels).put("density", metrics.density)
					.put("locale", Locale.getDefault().toString()).put("tablet", isTabletDevice(application))
					.put("android_id", ANDROID_ID);
		} catch (JSONException e) {
			Logger.w(e, "Failed to get system info");
		}
	}

	public static void getTelephonyInfo(JSONObject info, Application application) {
		try {
			TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
			info.put("operator", telephony.getNetworkOperator()).put("operator_name", telephony.getNetworkOperatorName())
					.put("country", telephony.getNetworkCountryIso()).put("sim_country", telephony.getSimCountryIso())
					.put("phone_type", telephony.getPhoneType()).put("sim_state", telephony.getSimState());
		} catch (Exception e) {
			Logger.w(e, "Failed to get telephony info");
		}
	}
}
