package com.welvodor.Papaya;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.welvodor.babelrising3d.BabelConfig;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.social.PPYSocial;

/**
 * @ingroup papaya
 * This class is for SDK connection management.
 *
 */
public class PapayaMain {
	private static final String sLoggingTag = "Babel Rising 3D / Papaya";
	
	protected static boolean bUsePapaya = false;

	private static Activity oMainActivity = null;
	private static boolean bSessionActivated = false;

	private static PapayaSocialDelegate delegate = new PapayaSocialDelegate();
	
	// An action that was performed when the player was not connected to the Papaya network
	// So that it can be carried when he connects.
	private static PapayaConnectedAction oPendingAction = null;
	
	/**
	 * Returns false when no main activity is set yet, without asking the connectivity service.
	 */
	private static boolean hasActiveInternetConnection() {
		boolean bConnected = false;
		if (PapayaMain.getMainActivity() != null) {
			ConnectivityManager conMgr = (ConnectivityManager) PapayaMain.getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	        
	        if (activeNetwork != null && activeNetwork.isConnected()) {
	            bConnected = true;
	        } else {
	        	bConnected = false;
	        }
		}
        return bConnected;
	}

	/**
	 * Initializes Papaya.
	 * The activity must not be <code>null</code> when this function is called.
	 * @param oActivity The main activity of the app.
	 */
	public static void onInitPapaya(Activity oActivity) {
		oMainActivity = oActivity;
		
		// The config flag is read on every init call, so a later call can switch Papaya off and
		// later actions get cancelled.
		bUsePapaya = BabelConfig.getBool("bEnablePapaya");
		// The delegate is registered before initWithConfig so that session callbacks raised during
		// initialization are not missed.
		if (bUsePapaya && getMainActivity() != null) {
			Log.d(sLoggingTag,"Initializing Papaya!");
		    PPYSocial.addDelegate(delegate);
			PPYSocial.initWithConfig( PapayaMain.getMainActivity(), new PapayaSocialConfig() );
		}
	}

	/**
	 * Other initialization procedures. Does nothing for the moment.
	 */
	public static void onInit() {

		Log.d(sLoggingTag,"onInit ( do nothing )");
	}

	/**
	 * 
	 * @return <code>true</code> if Papaya is enabled, the Papaya session is connected and the main activity exists.
	 */
	public static boolean isConnected() {
		// The session is queried before the activity check, so PapayaConnection.getInstance() is reached
		// whenever Papaya is enabled.
		return PapayaMain.bUsePapaya && PapayaConnection.getInstance().isConnected() && getMainActivity() != null;
	}

	/**
	 * Contract for deferred Papaya work: exactly one of doAction or cancelAction is expected to be
	 * called per action.
	 */
	public static interface PapayaConnectedAction {
		void doAction(Activity oMainActivity);
		void cancelAction();
	}

	public static void doAction(PapayaConnectedAction oAction) {
		// Defaults to allowing a connection attempt; the flag has no effect in the two-argument
		// overload.
		doAction(oAction, true);
	}

	/**
	 * Perform action now, even if the player is not logged to Papaya.
	 * @param oAction
	 * @param bTryToConnect This does not do anything currently and should reflect if it is wise to connect to Papaya if user is not yet.
	 */
	public static void doAction(PapayaConnectedAction oAction, boolean bTryToConnect) {
		// Both branches below run the action right away; the session state only changes the log
		// message.
		if (bUsePapaya && getMainActivity() != null) {
			
			if (!PapayaMain.bSessionActivated ) {
				Log.d(sLoggingTag,"Doing action immediately even if the session is not active...");
				oAction.doAction(PapayaMain.getMainActivity());
			} else {
				Log.d(sLoggingTag,"Doing action immediately!");
				oAction.doAction(PapayaMain.getMainActivity());
			}
		} else {
			Log.d(sLoggingTag,"Cancelling action immediately! Either because Papaya has been disabled or because main activity has not yet been created.");

			// Cancelling lets callers such as the shop report failure to native code instead of
			// waiting forever.
			oAction.cancelAction();
		}
	}
	
	private static class PapayaSocialDelegate implements PPYSocial.Delegate 
	{
		@Override
		public void onAccountChanged(int iOldUID, int iNewUID) {
			Log.d(sLoggingTag,"PapayaSocialDelegate.onAccountChanged()");
		}

		@Override
		public void onScoreUpdated() {
			Log.d(sLoggingTag,"PapayaSocialDelegate.onScoreUpdated()");
		}

		@Override
		public void onSessionUpdated() {
			// Set on any session update, connected or not, so it only records that the SDK has
			// reported back once.
			PapayaMain.bSessionActivated = true;

			PapayaConnection session =  PapayaConnection.getInstance();
			Log.d(sLoggingTag,"PapayaSocialDelegate.onSessionUpdated() isConnected = "+ session.isConnected()+ " UID = "+session.getUID()+ " isDev = "+session.isDev());
			// Native code is told about a login on every session update, even when isConnected()
			// is false.
			PapayaSocialNativeCalls.userHasLoggedInPapaya();
		}
	}

	/**
	 * Resolves a pending action once the app returns to the foreground: it runs if connected,
	 * otherwise it is cancelled.
	 */
	public static void onResume(){
		if (PapayaMain.bUsePapaya && getMainActivity() != null) {
			if  (oPendingAction != null) {

				if ( PapayaMain.isConnected() ) {
					Log.d(sLoggingTag,"Doing pending action because registration has been successfull!");
					oPendingAction.doAction(PapayaMain.getMainActivity());
				} else {
					Log.d(sLoggingTag,"Cancelling action because player did not want to register!");
					oPendingAction.cancelAction();
				}
			}
			// Cleared even when nothing was pending so that an action is never run or cancelled
			// twice.
			oPendingAction = null;
		}
	}

	

	public static Activity getMainActivity() {
		return oMainActivity;
	}

	private static class PapayaSocialConfig extends PPYSocial.Config {

		@Override
		public String getApiKey() {

			String sKey = "YOUR_PAPAYA_API_KEY";

			// If this boolean is set, then it automatically adds the "dev-"
			// before the key,
			// basically forcing the app to use the Developer Server instead of
			// the Production one.
			if (BabelConfig.getBool("bPapayaShopDebug")) sKey = "dev-" + sKey;

			return sKey;
		}

		@Override
		public String getChinaApiKey() {
			return "<The Chinese API key  that  you got from  the  Chinese server developer dashboard>";
		}

		@Override
		public PPYSNSRegion getSNSRegion() {
			return PPYSNSRegion.GLOBAL;
		}

		@Override
		public String getPreferredLanguage() {
			return "auto";
		}

		/********************************************/
		// The in-app billing channels to use, read from the game config.
		/********************************************/
		@Override
		public int getBillingChannels() {
			// Read from game config so billing channels can change without a code change.
			return BabelConfig.getInteger("iPapayaBillingChannels");
		}

		/********************************************/
		// Keeps the SDK default delay before the registration panel is shown.
		/********************************************/
		@Override
		public int timeToShowRegistration() {
			return super.timeToShowRegistration();
		}

		/********************************************/
		// Google Maps API Key used by Papaya on Android.
		/********************************************/				
		@Override
		public String getAndroidMapsAPIKey() {
			return "YOUR_GOOGLE_MAPS_API_KEY";

		}
		
		/********************************************/				
		// Allows the registration panel to be skipped.
		/********************************************/
		@Override
		public boolean isSkipEnabledInRegistration() {
			// Returning true lets players dismiss the registration panel without signing up.
			return true;
		}
	}
	
}
