/*
 * Connects native game code to the Facebook Android SDK through static methods and native
 * callbacks. onInitFacebook must run first: it stores the activity, builds the shared Facebook and
 * AsyncFacebookRunner, restores any saved session and registers the auth and logout listeners with
 * SessionEvents. The other entry points check that initialization happened, log and return
 * otherwise, and post UI work to the activity's UI thread. Results reach the game only through the
 * native on... callbacks; request and action IDs are carried through so the game can match each
 * reply to its call.
 */
package com.welvodor.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class FacebookMain {

	/**
	 * Set by onInitFacebook and used for posting to the UI thread, showing dialogs and saving the
	 * session, so it must not be null once the other methods run.
	 */
	public static Activity m_oActivity;

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static Facebook m_oFacebook;
	private static AsyncFacebookRunner m_oAsyncRunner;


	private static final String sLoggingTag = "Babel Rising 3D / Facebook";
	
	/**
	 * Permissions requested from the login dialog that authorize opens.
	 */
	public static final String[] m_oPermissions = { "user_likes",
		"publish_stream", "user_games_activity" };

	/* Error codes*/
	final static int E_FACEBOOK_ERROR_CANCEL = -95;
	/**
	 * These negative codes are the error argument of onFacebookDialogError and
	 * onFacebookRequestError, telling the game which failure path produced the message.
	 */
	final static int E_FACEBOOK_ERROR_DIALOG = -96;
	final static int E_FACEBOOK_ERROR_MALFORMED_URL = -97;
	final static int E_FACEBOOK_ERROR_IO_EXCEPTION = -98;
	final static int E_FACEBOOK_ERROR_FILE_NOT_FOUND = -99;
	final static int E_FACEBOOK_ERROR_FBE = -100;
	/* Status */
	final static int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;


	/**
	 * Native methods notifying the game
	 */
	public static native void onFacebookRequestComplete(String response, int requestId);
	/**
	 * The native callbacks may be invoked off the UI thread, from whichever thread the SDK uses to
	 * run the listener.
	 */
	public static native void onFacebookRequestError(int error, String errorMessage, int requestId);
	public static native void onFacebookAuthSucceed();
	public static native void onFacebookAuthError(String errorMessage);
	public static native void onFacebookDialogComplete(String responses, int actionId);
	public static native void onFacebookDialogError(int error, String errorMessage, int actionId);
	public static native void onFacebookSetRequestIds(String requestIds);


	public static void onInitFacebook(Activity oContext) {
		m_oActivity = oContext;

		m_oFacebook = new Facebook(APP_ID);
		m_oAsyncRunner = new AsyncFacebookRunner(m_oFacebook);

		// Restores the token kept by an earlier SessionStore.save, so a returning user can have a
		// valid session without logging in again.
		SessionStore.restore(m_oFacebook, oContext);		
		// Clearing before adding keeps repeated initialization from registering the same kind of
		// listener twice.
		SessionEvents.clear();
		SessionEvents.addAuthListener(new MyAuthListener());
		SessionEvents.addLogoutListener(new MyLogoutListener());
        Log.d(sLoggingTag, "Facebook session is valid: " + m_oFacebook.isSessionValid());
		
		return;
	}


	public static boolean isEnabled() {
		return m_oFacebook != null;
	}


	/**
	 * Returns true only when a session already exists; it does not wait for the token extension,
	 * which runs later on the UI thread and reports through SessionEvents.
	 */
	public static boolean checkAccessToken() {

		boolean bResult = false;
		if (m_oFacebook == null) {
			Log.w(sLoggingTag, "Facebook has not been initiliazed. Aborting.");
		} else {

			Log.d(sLoggingTag, "Facebook session is valid: " + m_oFacebook.isSessionValid());
	        if (m_oFacebook.isSessionValid()) {
	        	if (m_oFacebook.shouldExtendAccessToken()) {
	        		m_oActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d(sLoggingTag, "[Facebook] Extending access token");
							// false when the token refresh service cannot be bound; no listener is
							// called then, and the session stays valid as it is.
							if (!m_oFacebook.extendAccessToken(m_oActivity, new ExtendAccessTokenListener())) {
								// Treats the current token as good enough and reports login
								// success as if the extension had completed.
								SessionEvents.onLoginSuccess();
							}
						}        		
					});
	        	} else {
	        		Log.d(sLoggingTag, "[Facebook] Access token valid.");
	        		SessionEvents.onLoginSuccess();
	        	}
	        	bResult = true;
	        }
		}
		
		return bResult;
	}


	/**
	 * Returns true once the login dialog has been posted, not once the user is logged in; the
	 * outcome arrives through LoginDialogListener, which relies on the activity forwarding
	 * onActivityResult.
	 */
	public static boolean authorize() {

		boolean bResult;
		if (m_oFacebook == null) {
			Log.w(sLoggingTag, "Facebook has not been initiliazed. Aborting.");
			bResult = false;
		} else {
			
			m_oActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_oFacebook.authorize(m_oActivity, m_oPermissions, AUTHORIZE_ACTIVITY_RESULT_CODE, new LoginDialogListener());
				}
		    });
			bResult = true;
		}
		
		return bResult;
	}


	/**
	 * Splits "key=value&key2=value2" into a Bundle of strings without URL decoding. For
	 * "name=Tower&link=x" it yields name→Tower and link→x. A pair like "a=" gives one token, so
	 * its value is null and the pair is dropped; "a=1=2" keeps a→1 and ignores the rest. An empty
	 * string yields an empty Bundle.
	 */
	static Bundle createBundleFromString(String sParameters) {

		Bundle oParametersBundle = new Bundle();		
		StringTokenizer st = new StringTokenizer(sParameters, "&");
		StringTokenizer stPair;
		String sPair;
		String sKey;
		String sValue;
		
		while (st.hasMoreTokens()) {
			// each paire has a key and a value
		    sPair = st.nextToken();
		    stPair = new StringTokenizer(sPair, "=");

		    sKey = stPair.hasMoreTokens() ? stPair.nextToken() : null;
		    sValue = stPair.hasMoreTokens() ? stPair.nextToken() : null;

		    if ((sKey != null) && (sValue != null)) {
			    oParametersBundle.putString(sKey,  sValue);
		    }
		}

		return oParametersBundle;
	}


	/**
	 * Makes a request on behalf of the user.
	 * The request uses the Facebook Graph API: https://developers.facebook.com/docs/reference/api/
	 * @param sGraphPath The Facebook Graph path (such as "/me")
	 * @param sParameters The query parameters of URL string (key=value&key2=value2&...)
	 * @param sHttpMethod The HTTP method Facebook should use (GET/POST/DELETE)
	 * @param sAccessToken The access token. An empty string uses the user token, otherwise a valid token
	 * @param iRequestId The request's ID. Will be the same value in the onFacebookRequestComplete and onFacebookRequestError callbacks.
	 */
	public static void request(String sGraphPath, String sParameters, String sHttpMethod, String sAccessToken, int iRequestId) {

		if (m_oFacebook == null) {
			Log.w(sLoggingTag, "Facebook has not been initiliazed. Aborting.");
		} else {

			AsyncFacebookRunner.RequestListener oListener = new MyRequestListener();		
		    // Boxed so the runner can pass it back as the opaque state object; MyRequestListener
		    // casts it back to Integer.
		    Integer oState = iRequestId;
			Bundle oParametersBundle = createBundleFromString(sParameters);
			AsyncFacebookRunner oAsyncRunner;
			
			// An empty token selects the shared runner and the logged-in user's token; any other
			// string builds a throwaway Facebook object holding only that token, leaving the
			// stored session untouched.
			if (sAccessToken.length() == 0) {
				Log.d(sLoggingTag, "Using user access_token");
				oAsyncRunner = m_oAsyncRunner;
		        Log.d(sLoggingTag, "Facebook session is valid: " + m_oFacebook.isSessionValid());
			} else {
				Log.d(sLoggingTag, "Using another access_token");

				Facebook oFacebook = new Facebook(APP_ID);
				oFacebook.setAccessToken(sAccessToken);
				// Sets the expiry of the throwaway token to 0.
				oFacebook.setAccessExpires(0);

				oAsyncRunner = new AsyncFacebookRunner(oFacebook);
		        Log.d(sLoggingTag, "Facebook session is valid: " + oFacebook.isSessionValid());
			}
		
			Log.d(sLoggingTag, "Launching request. Graph path=" + sGraphPath + ", Parameters = " + (oParametersBundle) + ", HTTP method = " + sHttpMethod);
			oAsyncRunner.request(sGraphPath, oParametersBundle, sHttpMethod, oListener, oState);
		}

		return;
	}




	/**
	 * Updater used to launch a dialog on the UI thread.
	 */
	private static class MyDialogRunnable implements Runnable {

		   /**
		    * Held as fields so the dialog can be built with the values captured on the calling
		    * thread when the UI thread runs it.
		    */
		   String m_sAction;
		   Bundle m_oParametersBundle;
		   int m_iActionId;
		   
		   public MyDialogRunnable(String sAction, Bundle oParametersBundle, int iActionId) {
			   
			   m_sAction = sAction;
			   m_oParametersBundle = oParametersBundle;
			   m_iActionId = iActionId;
		   }
		   
		   @Override
		   public void run() {
			   m_oFacebook.dialog(m_oActivity, m_sAction, m_oParametersBundle, new MyDialogListener(m_iActionId));
		  }
	}
	
	
	/**
	 * Display a dialog of "action" type, on behalf of the active user.
	 * For example, action="feed" displays a dialog sharing a feed to Facebook,
	 * and the parameters are the feed's parameters (such as name, link, picture, description, etc.)  
	 * @param sAction The Facebook action type
	 * @param sParameters The key/values parameters (key=value&key2=value2&...)
	 * @param iActionId The action's ID. Will be the same value in the onFacebookDialogComplete and onFacebookDialogError callbacks.
	 */
	private static void dialog(String sAction, String sParameters, int iActionId) {		

		// The parameters are parsed on the calling thread; only showing the dialog is moved to the
		// UI thread.
		if ((m_oFacebook == null) || (m_oAsyncRunner == null)) {
			Log.w(sLoggingTag, "Facebook has not been initiliazed. Aborting.");
		} else {
			Bundle oParametersBundle = createBundleFromString(sParameters);		
			m_oActivity.runOnUiThread(new MyDialogRunnable(sAction, oParametersBundle, iActionId));
		}
		
		return;
	}

	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (m_oFacebook == null) {
			Log.w(sLoggingTag, "Facebook has not been initiliazed. Aborting.");
		} else {
			// Only the result of the login activity started by authorize, whose request code is
			// AUTHORIZE_ACTIVITY_RESULT_CODE, is handed to the SDK; other activity results are
			// ignored here.
			switch(requestCode) {
			case AUTHORIZE_ACTIVITY_RESULT_CODE:
			   m_oFacebook.authorizeCallback(requestCode, resultCode, data);
			   break;
			default:
				break;
			}
		}
		
		return;
	}

	

	/**
	 * Dialog callback
	 */
	private static class MyDialogListener implements Facebook.DialogListener {
		
		/**
		 * Each dialog gets its own listener so the action ID reaches the matching native callback.
		 */
		private int m_iActionId;
		
	    public MyDialogListener(int iActionId) {
	    	m_iActionId = iActionId;
	    }

		@Override
		public void onFacebookError(FacebookError e) {
			String sMessage = e.getMessage();
			Log.e(sLoggingTag, e.getMessage());
			e.printStackTrace();
			onFacebookDialogError(E_FACEBOOK_ERROR_FBE, sMessage, m_iActionId);
		}

		@Override
		public void onError(DialogError e) {
			String sMessage = e.getMessage();
			Log.e(sLoggingTag, e.getMessage());
			e.printStackTrace();
			onFacebookDialogError(E_FACEBOOK_ERROR_DIALOG, sMessage, m_iActionId);
		}

		@Override
		public void onCancel() {
			// A cancel is reported as an error with an empty message, so the game tells it apart
			// only by E_FACEBOOK_ERROR_CANCEL.
			onFacebookDialogError(E_FACEBOOK_ERROR_CANCEL, "", m_iActionId);
		}

		@Override
		public void onComplete(Bundle values) {
			
			// Copies every entry of the returned Bundle into a JSON object so the game receives a
			// single string, for example {"post_id":"123"}.
			try {
				JSONObject oJson = new JSONObject();
				Set<String> oKeys = values.keySet();
				Object oValue;
				for (String sKey : oKeys) {
					oValue = values.get(sKey);
					oJson.put(sKey, oValue);
				}
				
				String sValues = oJson.toString();
				onFacebookDialogComplete(sValues, m_iActionId);
			
			} catch (Exception e) {
				Log.e(sLoggingTag, "[Facebook] An exception has occurred while parsing the values returned by a dialog action. Exception=" + e.getMessage());
				// On a conversion failure the game still gets a completion for this action ID,
				// with an empty string instead of JSON.
				onFacebookDialogComplete("", m_iActionId);
			}
		}
	}
	
	
	/**
	 * 
	 * Request callback
	 *
	 */
	private static class MyRequestListener implements AsyncFacebookRunner.RequestListener {
		
		/**
		 * Shared by the four error overrides; the state must be the Integer that request supplied,
		 * or the cast fails.
		 */
		private void onError(int iErrorType, Exception e, Object oState) {
			int iRequestId = (Integer) oState;

			String sMessage = e.getMessage();
			Log.e(sLoggingTag, e.getMessage());
			e.printStackTrace();
			onFacebookRequestError(iErrorType, sMessage, iRequestId);
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			onError(E_FACEBOOK_ERROR_FBE, e, state);
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			onError(E_FACEBOOK_ERROR_FILE_NOT_FOUND, e, state);
		}

		@Override
		public void onIOException(IOException e, Object state) {
			onError(E_FACEBOOK_ERROR_IO_EXCEPTION, e, state);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			onError(E_FACEBOOK_ERROR_MALFORMED_URL, e, state);
		}

		@Override
		public void onComplete(String response, Object state) {
			// The response is passed on as the raw string from the Graph API, without parsing.
			int iRequestId = (Integer) state;
			onFacebookRequestComplete(response, iRequestId);
		}
	}



	/*
	 * Callback for extending the access token.
	 */
	private static final class ExtendAccessTokenListener implements Facebook.ServiceListener {
		/**
		 * Both outcomes go through SessionEvents, so MyAuthListener reports them to the game the
		 * same way as a fresh login.
		 */
		@Override
		public void onComplete(Bundle values) {
			Log.d(sLoggingTag, "[Facebook] Successfully extended access token.");
			SessionEvents.onLoginSuccess();
		}

		@Override
		public void onFacebookError(FacebookError error) {
			Log.e(sLoggingTag, "[Facebook] Could not extend access token.");
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onError(Error error) {
			Log.e(sLoggingTag, "[Facebook] Could not extend access token.");			
			SessionEvents.onLoginError(error.getMessage());
		}
	}


	/*
	 * The Login Dialog Listener
	 */
	private static final class LoginDialogListener implements Facebook.DialogListener {
		/**
		 * The values from the login dialog are not read here; success only triggers
		 * SessionEvents.onLoginSuccess.
		 */
		@Override
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		}

		@Override
		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onCancel() {
			// A cancelled login is reported as a login error with a fixed message.
			SessionEvents.onLoginError("Action Canceled");
		}
	}


	/*
	 * Callback on logout
	 */
	private static class MyLogoutListener implements SessionEvents.LogoutListener {

		/**
		 * Only logs; logout does not notify the game or clear the stored session.
		 */
		@Override
		public void onLogoutBegin() {
			Log.d(sLoggingTag, "Logging out...");
		}


		@Override
		public void onLogoutFinish() {
			Log.d(sLoggingTag, "You have logged out! ");
		}
	}

	
	/*
	 * Callback after login
	 */
	private static class MyAuthListener implements SessionEvents.AuthListener {

		@Override
		public void onAuthSucceed() {
			Log.d(sLoggingTag, "You have logged in! ");
			// Persisting the token lets the SessionStore.restore call in onInitFacebook pick it up
			// on the next launch.
			SessionStore.save(m_oFacebook, m_oActivity);
			onFacebookAuthSucceed();
		}

		@Override
		public void onAuthFail(String error) {
			Log.e(sLoggingTag, "Login Failed: " + error);
			onFacebookAuthError(error);
		}
	}
}
