/*
 * Bridges native game code and the AMA billing manager. onInitBillingHub starts the manager,
 * registers one observer and loads an XML resource mapping numeric item ids to store string ids
 * and prices. onInitPlugin pushes those prices to native code, and onBuyRequest starts a purchase
 * on the UI thread. Results return through onPurchaseStateChanged and reach native code by numeric
 * id via warnListener. All state is static, so onInitBillingHub must run before the other entry
 * points.
 */
package com.welvodor.BillingHub;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.garsazo.app.R;
import com.garsazo.billingmanager.AMABillingManager;
import com.garsazo.billingmanager.AMABillingObserver;
import com.garsazo.billingmanager.AMAPaymentStatus;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The single instance, created in onInitBillingHub, serves only as the registered observer; every
 * other member is static.
 */
public class BillingHubMain implements AMABillingObserver{

	private static BillingHubMain mThis;			//Observer instance registered for the billing callbacks
	/**
	 * Used to post buy requests to the UI thread and passed to requestPurchase.
	 */
	private static Activity mMainActivity = null;
	private static Handler mHandler;

	private static Properties mIdToStringProperties = new Properties();
	/**
	 * Two-way lookup between native numeric ids and store string ids, kept one-to-one by the
	 * duplicate check during loading.
	 */
	private static HashMap<Integer, String> mIdToString = new HashMap<Integer, String>();
	private static HashMap<String, Integer> mStringToId = new HashMap<String, Integer>();
	/**
	 * Prices gathered during loading for onInitPlugin; entries are only added, never removed, in
	 * this class.
	 */
	private static Vector<PriceData> mPrices = new Vector<PriceData>();
	
	public static void onInitBillingHub(Activity oMainActivity)
	{
		mMainActivity = oMainActivity;
		mThis = new BillingHubMain();
		mHandler = new Handler();
		
		// Start the general billing manager
		AMABillingManager.getInstance().init(oMainActivity, mHandler);
				
		// Listen for all the callbacks
		AMABillingManager.getInstance().registerObserver(mThis);

		mStringToId.clear();
		mIdToString.clear();
		mIdToStringProperties.clear();
		
		//Load IVP id-to-AMA String associations
		int iPriceIndex;
		String sISO4217CurrencyCode = new String();
		Currency oDefaultCurrency = null;
		// Currency.getInstance(Locale) throws for a locale without a supported country, and a null
		// result makes getCurrencyCode throw; both fall back to USD.
		try {
			oDefaultCurrency = Currency.getInstance(Locale.getDefault());
			sISO4217CurrencyCode = oDefaultCurrency.getCurrencyCode();
		}
		catch (Exception e) {
			Log.d("BillingHub", "An exception has occurred while retrieving the currency. Exception=" + e);
			oDefaultCurrency = Currency.getInstance("USD");
			sISO4217CurrencyCode = "USD";
		}

		Log.d("BillingHub", "sISO4217CurrencyCode is " + sISO4217CurrencyCode + " because default locale is " + Locale.getDefault());

		// Picks the '/'-separated field holding the price: 1 for EUR, 2 for USD, 3 for GBP, with
		// field 0 the store string id; any other currency is treated as USD.
		if (sISO4217CurrencyCode.compareTo("USD") == 0)
			iPriceIndex = 2;
		else if (sISO4217CurrencyCode.compareTo("GBP") == 0)
			iPriceIndex = 3;
		else if (sISO4217CurrencyCode.compareTo("EUR") == 0)
			iPriceIndex = 1;
		else
		{
			iPriceIndex = 2;
			sISO4217CurrencyCode = "USD";
			oDefaultCurrency = Currency.getInstance("USD");
		}

		Log.d("BillingHub", "now it is " + sISO4217CurrencyCode);

		//Get the formatter
		NumberFormat oFormatter = NumberFormat.getCurrencyInstance();

		//Set it so it displays the desired currency
		oFormatter.setCurrency(oDefaultCurrency);

		Log.d("BillingHub", "Formating with the given currency example : " + oFormatter.format(10d));
		Log.d("BillingHub", "Formating with the given currency example : " + oFormatter.format(20.5d));
		Log.d("BillingHub", "Formating with the given currency example : " + oFormatter.format(0.2d));
	    
		try
		{
	        mIdToStringProperties.loadFromXML(oMainActivity.getResources().openRawResource(R.raw.billinghub_config_properties));
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d("BillingHub", "A problem occured while loading the properties of the billing hub!");
		}

		try
		{
			// With USD, key 5 and value "x/1.79/1.99/1.59" yield item 5, string id x and price
			// 1.99 formatted in dollars.
			for(Map.Entry<Object, Object> entry : mIdToStringProperties.entrySet())
			{
				//parse the string property
				String[] tString = entry.getValue().toString().split("/");
				String sId = tString[0];

				//parse the int
				int iId = Integer.parseInt(entry.getKey().toString());

				// Too few fields or a non-numeric key or price throws into the catch below.
				float fPrice = Float.parseFloat(tString[iPriceIndex]);
				String sPrice = oFormatter.format(fPrice); 
				
				Log.d("BillingHub", "add a price ( " + iId + ", " + fPrice + ", " + sPrice + " )");

				
				mPrices.add(new PriceData(iId, fPrice, sPrice));
				// put returns the previous mapping, so a non-null result means the string or
				// numeric id was already used.
				Integer iPreviousId = mStringToId.put(sId, iId);
				String sPreviousId = mIdToString.put(iId, sId);
				
				//Check that all values are different, confusion could have occured
				if(iPreviousId != null || sPreviousId != null)
				{
					// On a duplicate both maps are emptied and loading stops, so every later buy
					// request fails its lookup; prices already added stay in mPrices.
					mStringToId.clear();
					mIdToString.clear();
					mIdToStringProperties.clear();
					Log.d("BillingHub", "A problem occured while loading the properties of the billing hub! ( Identical Id " + iPreviousId + " or " + sPreviousId + " )");
					return;
				}

				Log.d("BillingHub", "Associating id " + iId + " to purchase " + sId );
			}
		}
		catch(Exception e)
		{
			mStringToId.clear();
			mIdToString.clear();
			mIdToStringProperties.clear();
			e.printStackTrace();
			Log.d("BillingHub", "A problem occured while loading the properties of the billing hub! ( Integer Parsing )");
		}	

		mIdToStringProperties.clear();
	}
	
	/**
	 * Relies on onInitBillingHub having filled mPrices first.
	 */
	public static void onInitPlugin()
	{
		for (PriceData entry : mPrices)
			setCurrency(entry.m_iItemId, entry.m_fPrice, entry.m_sPrice);
	}

	public static void onDestroyBillingHub()
	{
		AMABillingManager.getInstance().dispose();
	}

	/**
	 * Unknown ids fail at once; known ids are posted to the UI thread, so the purchase starts
	 * after this method returns.
	 */
	public static void onBuyRequest(int iProductId)
	{
		String sProductId;
		sProductId = mIdToString.get(iProductId);
		if(sProductId != null)
			mMainActivity.runOnUiThread(new BillingHubBuyRequest(sProductId));
		else
		{
			Log.d("BillingHub", "the request purchase id : " + iProductId + " does not map to a string Id.");
			warnListener(iProductId, false);
		}
	}
	
	//These are the callbacks received from the AMA billing manager
	@Override
	public void onBillingSupported(boolean supported) 
	{
		
	}

	/**
	 * Remembers the last sent purchase for state changes that arrive without an item id.
	 */
	private static String sLastPurchaseRequestId = null;

	/**
	 * SENT only records the id; SUCCEEDED reports success, while CANCELED, FAILED,
	 * ALREADY_ENTITLED and INVALID_ITEM report failure.
	 */
	@Override
	public void onPurchaseStateChanged(AMAPaymentStatus state, String itemId)
	{
		Log.d("BillingHub", "onPurchaseStateChanged( " + state.toString() + ", " + itemId + " )");
			 
	    if (itemId == null)
	    {
	    	itemId = sLastPurchaseRequestId;
	    	Log.d("BillingHub", "Replacing itemId in onPurchaseFinished() : " + itemId);
	    }
	    
		switch(state)
		{
			case PAYMENT_STATUS_SENT:
				sLastPurchaseRequestId = itemId;
				break;
			case PAYMENT_STATUS_CANCELED:
				warnListener(itemId, false);
				break;
			case PAYMENT_STATUS_FAILED:
				warnListener(itemId, false);
				break;
			case PAYMENT_STATUS_SUCCEEDED:
				warnListener(itemId, true);
				break;
			case PAYMENT_STATUS_ALREADY_ENTITLED:
				warnListener(itemId, false);
				break;
			case PAYMENT_STATUS_INVALID_ITEM:
				warnListener(itemId, false);
				break;
		}
	}

	@Override
	public void onPurchaseFinished(AMAPaymentStatus state, String itemId)
	{
		
	}

	
	private static class BillingHubBuyRequest implements Runnable{
		
		private String m_sProductId;
		
		//Posted to the UI thread to start the purchase there
        public BillingHubBuyRequest(String sProductId)
        {
        	m_sProductId = sProductId;
        }

		@Override
		public void run() 
		{
			// A false result is reported as a failure at once; a true result waits for
			// onPurchaseStateChanged.
			if(AMABillingManager.getInstance().requestPurchase(mMainActivity, m_sProductId))
				Log.d("BillingHub", "onBuyRequest( " + m_sProductId + " ) SUCCESS!!!");
			else 
			{
				Log.d("BillingHub", "onBuyRequest( " + m_sProductId + " ) FAIL.");
	        	warnListener(m_sProductId, false);
			}
		}
	}	

	/**
	 * Maps the store string id back to its numeric id; unmapped ids, null included, only produce a
	 * log line.
	 */
	private static void warnListener(String sItemId, boolean bSuccess)
	{
		Integer iId = mStringToId.get(sItemId);
		if(iId != null)
			warnListener(iId, bSuccess);
		else 
		{
			Log.d("BillingHub", "A problem has occured but it should not have. User has probably lost money in the process... too bad!");
		}
	}
	
	/**
	 * Implemented in native code through JNI.
	 */
	public static native void warnListener(int iItemId, boolean bSuccess);
	public static native void setCurrency(int iItemId, float fPrice, String sPrice);
}
