package com.jalvedex.web;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.cache.AppNavigator;
import com.jalvedex.cache.ImageUploadListener;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.PaymentWrapper;
import com.jalvedex.cache.PhotoResultHandler;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.cache.UrlRequest;

import java.net.URL;

/**
 * A screen of the SDK: a WebViewController showing the page of the "url" extra, as the tab named
 * by the "tab" extra, with the "params" extra as its request query; its pages need the session
 * unless "require_sid" is false. It hands the results of the activities that its pages start back
 * to them.
 */
public class WebActivity extends Activity implements UrlRequest.RequestDelegate {
	private WebViewController controller;
	private String tabName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		tabName = intent.getStringExtra("tab");
		// A missing or empty url extra opens the "static_home" page.
		controller = new WebViewController(this, StringUtils.isEmpty(url) ? "static_home" : url);
		controller.setRequestJson(intent.getStringExtra("params"));
		controller.setRequireSid(intent.getBooleanExtra("require_sid", true));
		setContentView(controller.getContentLayout());
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.onResume();
	}

	@Override
	protected void onPause() {
		controller.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		controller.close();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The controller handles back first; only when it declines does the key fall to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && controller.onBackClicked()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		controller.onOrientationChanged(newConfig.orientation);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 1 opens the home page; every other item, here 2, closes the screen.
		menu.add(0, 1, 0, Papaya.getString("homepage"));
		menu.add(0, 2, 0, Papaya.getString("close"));
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		PageView webView = controller.getTopWebView();
		// With no top page the menu always shows; otherwise the page decides.
		return webView == null || webView.isMenuEnabled();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			AppNavigator.openPRIALink(this, "static_home", "home");
		} else {
			finish();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
		case 3:
		case 4:
		case 16:
			if (resultCode == RESULT_OK) {
				uploadPhoto(requestCode, data);
			}
			break;
		case 6:
			// The action extra names the script function; code and name are escaped because they
			// go inside single quotes.
			if (resultCode == RESULT_OK && data != null && !StringUtils.isEmpty(data.getStringExtra("action"))) {
				controller.callJS(StringUtils.format("%s('%s', '%s')", data.getStringExtra("action"),
						NetUtils.escapeJS(data.getStringExtra("code")), NetUtils.escapeJS(data.getStringExtra("name"))));
			}
			break;
		case 8:
			PaymentWrapper.getInstance().onActivityFinished(resultCode, data, this);
			break;
		case 11:
		case 12:
			PhotoResultHandler.onPhotoTaken(this, requestCode, resultCode, data);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the taken or picked photo to the server: codes 1 and 16 change the head photo, 3 and 4
	 * upload a photo. The reply's payload names this activity and the code, and comes back
	 * through ImageUploadListener.
	 */
	private void uploadPhoto(int requestCode, Intent data) {
		Bitmap photo = null;
		if (requestCode == 1 || requestCode == 3) {
			// Codes 1 and 3 read the bitmap through getCameraBitmap; 4 and 16 need the result's
			// data uri, and without one photo stays null.
			photo = ThreadUtils.getCameraBitmap(this, data, 640, 640, true);
		} else if (data != null && data.getData() != null) {
			photo = ThreadUtils.createScaledBitmap(getContentResolver(), data.getData(), 640, 640, true);
		}
		// The tag, for example "12345-3", joins this activity's identity hash and the request code
		// so the reply can be matched to both.
		URL url = NetUtils.createURL(StringUtils.format("json_uploadphoto?type=%s&tag=%d-%d",
				requestCode == 1 || requestCode == 16 ? "head" : "photo", System.identityHashCode(this), requestCode));
		// A failed decode or URL is reported at once, through the same path as a failed upload.
		if (photo == null || url == null) {
			onImageUploadFailed(requestCode);
			return;
		}
		UrlRequest request = new UrlRequest(url, false);
		request.addPostParam("photo", ThreadUtils.compressBitmap(photo, Bitmap.CompressFormat.JPEG, 80), 2);
		request.setDispatchable(true);
		request.setRequestType(requestCode);
		request.setDelegate(this);
		// Registered before the request starts, so the listener knows this activity before any
		// reply can arrive.
		ImageUploadListener.startUploading(this);
		request.start(true);
	}

	/**
	 * Left empty: success reaches the page through ImageUploadListener and onImageUploaded.
	 */
	public void requestFinished(UrlRequest request) {
	}

	public void requestFailed(UrlRequest request, int errorCode) {
		// The request type carries the request code, so that code is what is reported as the
		// failed upload.
		ImageUploadListener.onImageUploadFailed(request.getRequestType());
	}

	public void onImageUploaded(int uploadId, int imageId) {
		PageView webView = controller.getTopWebView();
		if (webView != null) {
			// A first argument of 1 marks success; the failure path calls the same function with
			// 0.
			webView.noWarnCallJS("photouploaded", StringUtils.format("photouploaded(%d, %d, %d)", 1, uploadId, imageId));
		}
	}

	public void onImageUploadFailed(int uploadId) {
		ThreadUtils.showToast(Papaya.getString("fail_to_upload_photo"), Toast.LENGTH_SHORT);
		PageView webView = controller.getTopWebView();
		if (webView != null) {
			webView.noWarnCallJS("photouploaded", StringUtils.format("photouploaded(%d, %d, %d)", 0, uploadId, 0));
		}
	}

	/**
	 * Opens the page as a new page of this screen's history.
	 */
	public void openPage(String url, String params) {
		controller.setRequestJson(params);
		controller.openUrl("papaya://slidenewpage?" + url);
	}

	/**
	 * The page's back: goes back step pages (at least one), and closes the screen when its
	 * history has no page to go back to.
	 */
	public void priaBack(int step) {
		// A step of 0 or less still goes back one page.
		for (int i = 0; i < Math.max(step, 1); i++) {
			if (controller.getHistories().size() > 1) {
				controller.shouldOverrideUrlLoading(controller.getTopWebView(), "papaya://slideback");
			} else {
				finish();
				break;
			}
		}
	}

	public String getTabName() {
		return tabName;
	}

	public WebViewController getController() {
		return controller;
	}
}
