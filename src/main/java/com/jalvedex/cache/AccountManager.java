/*
 * Wraps one Facebook SDK client kept in static fields, so the whole app shares one login state.
 * initialize builds the client from the configured app id, restores a saved session and pairs it
 * with an ApiRequester. login reports an already valid session at once, or runs the SDK authorize
 * dialog and maps each outcome to the single registered FacebookResultListener.
 * newFacebookDelegate builds a listener that turns a finished login into a FacebookLogin request.
 * Until initialize runs, the accessors return null or false and login does nothing.
 */
package com.jalvedex.cache;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;

import java.lang.reflect.Method;

public final class AccountManager {
	private static Facebook facebook;
	private static ApiRequester sessionHelper;
	/**
	 * Only one listener at a time; setFacebookDelegate replaces it, and each private onFacebook
	 * helper drops the event when it is null.
	 */
	private static FacebookResultListener delegate;
	private static String[] permissions = new String[]{ "publish_stream", "email" };
	
	private AccountManager() {
		
	}
	
	/**
	 * Returns null both before initialize and when the SDK call throws, so callers cannot tell
	 * these two cases apart.
	 */
	public static String getAccessToken() {
		try {
			return facebook != null? facebook.getAccessToken() : null;
		} catch (Exception e) {
			Logger.e(e, "Failed in getAccessToken");
		}
		return null;
	}
	
	public static String getAppId() {
		try {
			return facebook != null? facebook.getAppId() : null;
		} catch (Exception e) {
			Logger.e(e, "Failed in getAppId");
		}
		return null;
	}
	
	public static Facebook getFacebookInstance() {
		return facebook;
	}
	
	public static void initialize(Context context) {
		facebook = new Facebook(PapayaConfigBase.facebookAppId);
		// Loads the session that onComplete stores with SessionStore.save, so a later login can
		// skip the dialog.
		SessionStore.restore(facebook, context);
		// ApiRequester wraps the same client that logout uses, so calling initialize again
		// replaces both together.
		sessionHelper = new ApiRequester(facebook);
	}
	
	public static boolean isDelegateExist() {
		return delegate != null;
	}
	
	public static boolean isSessionValid() {
		try {
			return facebook != null? facebook.isSessionValid() : false;
		} catch (Exception e) {
			Logger.e(e, "Failed in isSessionValid");
		}
		return false;
	}
	
	public static void login(Activity activity) {
		loginWithPermissions(activity, permissions);
	}
	
	private static void loginWithPermissions(Activity activity, String[] permissions) {
		try {
			if (activity != null && facebook != null) {
				// A valid session skips the dialog and hands the current token straight to the
				// delegate.
				if (facebook.isSessionValid()) {
					Logger.e("Facebook had logined already");
					onFacebookFinished(facebook.getAccessToken());
				} else {
					facebook.authorize(activity, permissions, new Facebook.DialogListener() {
						
						@Override
						public void onCancel() {
							onFacebookCanceled();
						}

						@Override
						public void onComplete(Bundle extras) {
							// The session is saved before the delegate hears of success, so the
							// next initialize can restore it.
							SessionStore.save(facebook, Papaya.getApplicationContext());
							onFacebookFinished(facebook.getAccessToken());
						}

						@Override
						public void onError(DialogError error) {
							// Both error paths show the same toast, but dialog errors reach the
							// delegate's onError while SDK errors reach onFacebookFailed.
							showConnectFailure(error + "");
							onOtherError();
						}

						@Override
						public void onFacebookError(FacebookError error) {
							showConnectFailure(error + "");
							onFacebookFailed();
						}
						
						private void showConnectFailure(String errorMsg) {
							ThreadUtils.showToast(Papaya.getString("toast_failed_facebook_connect"), Toast.LENGTH_SHORT);
							Logger.w("Failed to connect fb: " + errorMsg);
						}
					});
				}
			}
		} catch (Exception e) {
			Logger.e(e, "Failed in FacebookWrapper.login");
		}
	}
	
	public static void logout() {
		// The listener ignores the response, so logout gives callers no completion signal.
		logoutWithListener(new RequestCallback() {

			@Override
			public void onComplete(String response, Object state) {
				
			}
			
		});
	}

	private static void logoutWithListener(RequestCallback listener) {
		try {
			if (facebook != null && facebook.isSessionValid()) {
				sessionHelper.logout(Papaya.getApplicationContext(), listener);
			}
		} catch (Exception e) {
			Logger.e(e, "Failed in fb logout");
		}
		// The stored session is cleared in its own try block, so this runs even when the remote
		// logout is skipped or throws.
		try {
			SessionStore.clear(Papaya.getApplicationContext());
		} catch (Exception e) {
			Logger.e(e, "Failed to clear sessionstore");
		}
	}

	/**
	 * The returned listener shows a retry toast on both error kinds and ignores cancel. On success
	 * it starts a FacebookLogin with the token and requestDelegate and sets the dispatchable flag
	 * on it. If loadingHost is not null, it also calls a no-argument showLoading method on it by
	 * reflection.
	 */
	public static FacebookResultListener newFacebookDelegate(final UrlRequest.RequestDelegate requestDelegate, final Object loadingHost, final boolean dispatchable) {
		return new FacebookResultListener() {
			@Override
			public void onError() {
				ThreadUtils.showToast(Papaya.getString("failRetryLogin"), Toast.LENGTH_SHORT);
			}

			@Override
			public void onFacebookFailed() {
				ThreadUtils.showToast(Papaya.getString("failRetryLogin"), Toast.LENGTH_SHORT);
			}

			@Override
			public void onFacebookCanceled() {
			}

			@Override
			public void onFacebookFinished(String token) {
				FacebookLogin login = new FacebookLogin(token);
				login.setDelegate(requestDelegate);
				Log.d("OP", "Starting fb_login " + login.toString());
				login.start(true);
				login.setDispatchable(dispatchable);
				if (loadingHost != null) {
					// Invoke the caller's optional showLoading() hook, if it declares one
					try {
						// getDeclaredMethod sees only methods declared on the host's own class. An
						// inherited showLoading ends in NoSuchMethodException and only a stack
						// trace. A private one fails in invoke and is also logged by name.
						Method showLoading = loadingHost.getClass().getDeclaredMethod("showLoading");
						if (showLoading != null) {
							showLoading.invoke(loadingHost);
						}
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
						Logger.w("can't find method showLoading for object: %s", loadingHost.toString());
					}
				}
				
			}
		};
	}
	
	private static void onFacebookCanceled() {
		if(delegate != null) delegate.onFacebookCanceled();
	}
	private static void onFacebookFailed() {
		if(delegate != null) delegate.onFacebookFailed();
	}
	private static void onFacebookFinished(String accessToken) {
		if(delegate != null) delegate.onFacebookFinished(accessToken);
	}
	private static void onOtherError() {
		if(delegate != null) delegate.onError();
	}
	
	/**
	 * Passing null makes every later login outcome be dropped.
	 */
	public static void setFacebookDelegate(FacebookResultListener delegate) {
		AccountManager.delegate = delegate;
	}
}
