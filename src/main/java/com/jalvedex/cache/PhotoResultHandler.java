/*
 * Carries one pending photo request from a web page across the camera or gallery round trip.
 * takePhoto stores the PageView and its JSON config in static fields and starts the picker. The
 * activity result must then reach onPhotoTaken, which scales the image, saves it into the web
 * cache and calls back into the page. A new request overwrites a pending one, and onPhotoTaken and
 * clear both reset the pair.
 */
package com.jalvedex.cache;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvedex.CacheManagerBase;

import java.io.File;

import org.json.JSONObject;

public final class PhotoResultHandler {

	private static JSONObject pendingConfig;
	
	private static PageView pendingWebView;
	
	public static void onPhotoTaken(Activity activity, int requestCode, int resultCode, Intent data) {
		JSONObject photoConfig = null;
		PageView webView = null;
		try {
			webView = pendingWebView;
			photoConfig = pendingConfig;
			if (webView != null && photoConfig != null) {
				if (activity != webView.getOwnerActivity()) {
					Logger.dw("activity is not equal!");
				}
				String callback = photoConfig.optString("callback");
				String uuid = photoConfig.optString("id", "");
				// The JS callback gets (uuid, 1, cache URI) on success and (uuid, 0, null)
				// on cancel or decode failure. Defaults are 128x128, JPEG, quality 35, and "png"
				// switches the format.
				if (resultCode == Activity.RESULT_OK) {
					int dstWidth = photoConfig.optInt("width", 128);
					int dstHeight = photoConfig.optInt("height", 128);
					Bitmap photo = null;
					// 11 is the code takePhoto uses for the camera; any other code reads the
					// picked Uri from data.getData().
					if (requestCode == 11) {
						photo = ThreadUtils.getCameraBitmap(activity, data, dstWidth, dstHeight, true);
					} else {
						photo = ThreadUtils.createScaledBitmap(activity.getContentResolver(), data.getData(), dstWidth, dstHeight, true);
					}
					if (photo != null) {
						// The cache file name comes from the config's id, so a repeated id
						// overwrites the earlier photo.
						File cacheFile = CacheManagerBase.getWebCache().getCacheFile("__pria_take_" + uuid);
						Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
						if ("png".equals(photoConfig.optString("format")))
							format = Bitmap.CompressFormat.PNG;
						int quality = photoConfig.optInt("quality", 35);
						FileUtils.saveBitmap(photo, cacheFile, format, quality);
						webView.callJSFunc("%s('%s', %d, '%s')", callback, uuid, 1, ContentUris.cacheUriPrefix
								+ CacheManagerBase.getWebCache().getUriPath(cacheFile));
					} else {
						webView.callJSFunc("%s('%s', %d, null)", callback, uuid, 0);
					}
				} else {
					webView.callJSFunc("%s('%s', %d, null)", callback, uuid, 0);
				}
			} else {
				Logger.e("webview or config is null");
			}
		} catch (Exception e) {
			Logger.e(e, "Failed to process taken picture");
		}
		// Reset after every outcome, including an exception, so a stale page is never called back
		// twice.
		pendingWebView = null;
		pendingConfig = null;
	}
	
	public static void clear() {
		pendingWebView = null;
		pendingConfig = null;
	}

	public static void takePhoto(PageView view, JSONObject config) {
		// A request still pending is overwritten after the warning, and its page never gets a
		// callback.
		if (pendingWebView != null || pendingConfig != null) {
			Logger.dw("invalid states for takePhoto");
		}
		pendingWebView = view;
		pendingConfig = config;
		try {
			Activity activity = view.getOwnerActivity();
			// With no owner activity nothing is launched, and the pair stays pending until clear
			// or the next takePhoto.
			if (activity != null) {
				// Source 0, the default, opens the camera with code 11; any other value opens the
				// gallery with code 12.
				int source = config.optInt("source", 0);
				if (source == 0) {
					ThreadUtils.startCameraActivity(activity, 11);
				} else {
					ThreadUtils.startGalleryActivity(activity, 12);
				}
			}
		} catch (Exception e) {
			Logger.e(e, "Failed to start take picture");
		}
	}

}
