package com.garsazo.billing.wildtangent;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAPaymentStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implementation of the PurchaseServiceClient abstract class which
 * forwards granted, canceled and invalid items to the billing client.
 */

public class ItemGranter extends PurchaseServiceClient {

    private static final String TAG = "ItemGranter";
    
    /* 
     *  User or account ID sent to the purchase service.
     */
    public static final String GAME_USER_ID = Settings.Secure.ANDROID_ID;
    
    protected  AMABillingClient  mBillingClient;
    
	public ItemGranter(Context context, String itemName, AMABillingClient  billingClient) {

        super(context, itemName);
        mBillingClient = billingClient;
        
    }

    /**
     * Android uses this constructor when it creates the service. It takes whatever
     * WildTangentClient.instance holds at that moment, and the notify calls below need that to be
     * non-null.
     */
    public ItemGranter() {
        super();
        mBillingClient = WildTangentClient.instance;
    }

    /* 
     * This method grants the item to the user.
     * The itemDataJson encodes the item being granted.
     * Valid return values:
     *      null - success
     *      any non-null string - error (may be displayed to the user)
     */
    @Override
    public String grantItem(Context context, String itemDataJson) {
   
    	// Stays empty when the JSON is unreadable or lacks ItemName.
    	String itemName="";
    	
        JSONObject itemData = safeParseJson(itemDataJson);
        if (itemData != null) {
            // fields can be extracted from the item data
            try {
                 itemName = itemData.getString("ItemName");
                 // GameName must be present or the catch runs, but itemName is already set by
                 // then.
                 itemData.getString("GameName");
            } catch (JSONException jsonException) {
                Log.e(TAG, "Failed to parse JSON: "+itemDataJson);
            }
        }

        // Success is reported and null returned whatever the parse gave, so the purchase service
        // is always told the grant worked.
        mBillingClient.notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, itemName);

        return null;
    }

    /* 
     * This method returns the user ID.
     */
    @Override
    public String getGameUserId() {
        return GAME_USER_ID;
    }

    private static JSONObject safeParseJson(String jsonStr) {
        try {
        JSONTokener tokener = new JSONTokener(jsonStr);
        Object rootObject = tokener.nextValue();
            // A valid JSON array or bare value also gives null, not only malformed text.
            if (rootObject instanceof JSONObject) {
                return (JSONObject) rootObject;
            }
            Log.e(TAG, "Failed to parse JSON: "+jsonStr);
        } catch (JSONException jsonException) {
            Log.e(TAG, "Failed to parse JSON: "+jsonStr);
        }
        return null;
    }


	/**********************************************************************
	* The user cancels the purchase.
	 *
	 * Valid return values:
	 * null - success
	 * any non-null string - error (may be displayed to the user)
	 *
	 */

	@Override
	public String cancelItem(Context context) {
		
		mBillingClient.notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, null);
		
		return null;
	}

	/**********************************************************************
	* The purchase service reported an invalid item request.
	 *
	 * Valid return values:
	 * null - success
	 * any non-null string - error (may be displayed to the user)
	 *
	 */
	@Override
	public String invalidItem(Context context) {

		mBillingClient.notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, null);

		return null;
	}

}
