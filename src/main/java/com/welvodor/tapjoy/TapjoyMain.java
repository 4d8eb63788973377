/*
 * Bridges Tapjoy points to native game code by draining the user's balance. After onInitTapjoy
 * connects and registers one listener, onResume asks for the balance, getUpdatePoints spends all
 * of it, and each successful spend credits the requested amount through the native onGiveMoney. If
 * a spend response reports points still left, another spend for that total follows, repeating
 * until a response reports zero. Pending spend listeners sit in a synchronized set until their
 * response or failure removes them, and s_bTapjoyEnabled, set only when a connect instance exists,
 * gates onShowOffer and onResume.
 */
package com.welvodor.tapjoy;

import android.content.Context;
import android.util.Log;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TapjoyMain
{
	private static final String sLoggingTag = "Babel Rising 3D / Tapjoy";
	private static boolean s_bTapjoyEnabled = false;

	/**
	 * Spends one fixed amount, iAmount, which is what gets credited on success rather than the
	 * total the response reports.
	 */
	protected static class TapjoyEmptiedAccountListener implements TapjoySpendPointsNotifier
	{
		private int iAmount;
		TapjoyEmptiedAccountListener(int aAmount){ iAmount = aAmount; }
		public void getSpendPointsResponse(String aCurrencyName, int aPointTotal)
		{
			Log.d(sLoggingTag, "getSpendPointsResponse( " + aCurrencyName + ", " + aPointTotal + " )");
			// Example: a balance of 50 is spent and the response reports 0, so 50 is credited and
			// nothing more starts; if the response reports 10, 50 is still credited and a new
			// listener spends those 10.
			onGiveMoney(iAmount);
			
			TapjoyConnect oTapjoyConnect = TapjoyConnect.getTapjoyConnectInstance();
			if(aPointTotal != 0 && oTapjoyConnect != null)
			{
				
				TapjoyEmptiedAccountListener oAdditionalListener = new TapjoyEmptiedAccountListener(aPointTotal);
				oSpendPointListeners.add(oAdditionalListener);
				oTapjoyConnect.spendTapPoints(aPointTotal, oAdditionalListener);
			}
			// Removed only after any follow-up listener has been added.
			oSpendPointListeners.remove(this);
		}
		public void getSpendPointsResponseFailed(String aError)
		{ 
			Log.d(sLoggingTag, "getSpendPointsResponseFailed( " + aError + " )"); 
			// A failed spend credits nothing and starts no retry.
			oSpendPointListeners.remove(this);
		}
	}

	/**
	 * One instance serves balance queries, earned-points and video callbacks; the video callbacks
	 * only log.
	 */
	protected static class TapjoyListener implements TapjoyNotifier, TapjoyEarnedPointsNotifier, TapjoyVideoNotifier
	{
		public void earnedTapPoints(int aAmount) 
		{ 
			Log.d(sLoggingTag, "earnedTapPoints( " + aAmount + " )");
			// Reports earnings to native code without crediting money; money is credited only
			// through the spend chain.
			onLastEarnings(aAmount);
		}
		public void videoReady(){ Log.d(sLoggingTag, "videoReady()"); }
		public void videoError(int statusCode){ Log.d(sLoggingTag, "videoError( " + statusCode + " )"); }
		public void videoComplete(){ Log.d(sLoggingTag, "videoComplete()"); }

		public void getUpdatePoints(String currencyName, int pointTotal) 
		{
			Log.d(sLoggingTag, "getUpdatePoints( " + currencyName + ", " + pointTotal + " )");
			
			TapjoyConnect oTapjoyConnect = TapjoyConnect.getTapjoyConnectInstance();
			if(oTapjoyConnect != null)
			{
				TapjoyEmptiedAccountListener oEmptyAccountListener = new TapjoyEmptiedAccountListener(pointTotal);
				oSpendPointListeners.add(oEmptyAccountListener);
				// Spends the whole reported balance, even when it is 0; the listener stays in the
				// set until its callback runs.
				oTapjoyConnect.spendTapPoints(pointTotal, oEmptyAccountListener);
			}
			else
			{
				Log.d(sLoggingTag, "TapjoyConnect instance is null!!!! In getUpdatePoints()");
			}
		}
		public void getUpdatePointsFailed(String error){ Log.d(sLoggingTag, "getUpdatePointsFailed( " + error + " )"); }
	}
	/**
	 * Implemented in native code; a call throws UnsatisfiedLinkError unless a library providing
	 * them has been loaded.
	 */
	public static native void onGiveMoney(int aAmount);
	public static native void onLastEarnings(int aAmount);
	/**
	 * Holds each pending spend listener from its spend request until its response or failure
	 * removes it; the set is synchronized.
	 */
	private static Set<TapjoyEmptiedAccountListener> oSpendPointListeners = Collections.synchronizedSet(new HashSet<TapjoyEmptiedAccountListener>());
	private static TapjoyListener oListener = null;
	public static void onInitTapjoy(Context context)
	{
		// Connect with Tapjoy this method should be called on start-up.
		Log.d(sLoggingTag, "Initializing Tapjoy...");
		// Connects with the given credentials; when no connect instance results, Tapjoy stays
		// disabled and onShowOffer and onResume do nothing.
		TapjoyConnect.requestTapjoyConnect(context, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
		TapjoyConnect oTapjoyConnect = TapjoyConnect.getTapjoyConnectInstance();
		if(oTapjoyConnect != null)
		{
			s_bTapjoyEnabled = true;
			Log.d(sLoggingTag, "User ID is : " + oTapjoyConnect.getUserID());
			// Created once here; onResume needs it to query the balance.
			oListener = new TapjoyListener();
			oTapjoyConnect.setEarnedPointsNotifier(oListener);
			oTapjoyConnect.initVideoAd(oListener);
		}
		else
		{
			Log.d(sLoggingTag, "TapjoyConnect instance is null!!!! In onInitTapjoy()");
		}
	}

	public static void onShowOffer()
	{	
		// No-op unless onInitTapjoy found a connect instance.
		if(s_bTapjoyEnabled)
		{
			Log.d(sLoggingTag, "onShowOffer().");
			TapjoyConnect oTapjoyConnect = TapjoyConnect.getTapjoyConnectInstance();
			if(oTapjoyConnect != null)
			{
				oTapjoyConnect.showOffers();
			}
			else
			{
				Log.d(sLoggingTag, "TapjoyConnect instance is null!!!!" + "in onShowOffer()");
			}
		}
	}

	public static void onResume()
	{	
		if(s_bTapjoyEnabled)
		{
			TapjoyConnect oTapjoyConnect = TapjoyConnect.getTapjoyConnectInstance();
			// Also needs the listener from onInitTapjoy, whose getUpdatePoints starts the spend
			// chain with the returned balance.
			if(oTapjoyConnect != null && oListener != null)
			{
				// This method will query the amount of points your user has so far and pass it to your TapjoyNotifier's getUpdatePoints method.
				oTapjoyConnect.getTapPoints(oListener);
			}
			else
			{
				Log.d(sLoggingTag, "TapjoyConnect instance or maybe oListener is null!!!!" + "in onResume()");
			}
		}
	}
}
