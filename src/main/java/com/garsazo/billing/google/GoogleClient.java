package com.garsazo.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.jalvedex.billing.BillingService;
import com.jalvedex.cache.BillingConstants;
import com.jalvedex.cache.BillingObserver;
import com.jalvedex.cache.BillingProvider;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class GoogleClient extends AMABillingClient {



	/**
	 * Points at the most recently constructed client; each constructor call overwrites it.
	 */
	static GoogleClient instance;

	private BillingService mBillingService;
	private BillingManagerPurchaseObserver mPurchaseObserver;

	/**
	 * configChannel replaces this value. verifySignature decodes it as a Base64 X.509 RSA public
	 * key on every check, so it must hold one before purchases arrive.
	 */
	protected String mPublicKey = "YOUR_BASE64_PUBLIC_KEY";
	
	private static final String NAME = "Google Checkout";
	private static final String TAG = "GoogleClient";


	public GoogleClient( Activity vActivity, Handler aHandler){
		
		super ( vActivity, aHandler);
		instance = this;
		setName(NAME);
	}

	@Override
	public void init() { 
		
		super.init();
		
        Log.d(TAG, "init");
        
        mPurchaseObserver = new BillingManagerPurchaseObserver( mActivity, mHandler);     
                
        // The SDK's market billing service: the requests sent through this one answer to this
        // client's observer, and the market's orders reach it through register.
        mBillingService = new BillingService( mActivity) {
            @Override
            public BillingObserver getObserver() {
                return mPurchaseObserver;
            }
        };
        
        BillingService.register( mPurchaseObserver);
        
	}

	
    @Override
    public boolean requestPurchase(String itemName) {
    	
    	Log.d(TAG, "Request purchase: " + itemName );
    	
    	
    	// mbSupported comes from the base class. When it is false, no request reaches the market
    	// and the caller gets false.
    	if( !mbSupported ) {
    		return false;  
    		
    	} 
    	
		// the SDK's billing, which the requests read their version from; made here, once the SDK has
		// started, as a billing made before it never learns that the market is supported
		BillingProvider.initialize( mActivity.getApplicationContext());
		return mBillingService.requestPurchase( itemName, null);
    	
    }

  
	/**
	 * Layout: a 4-byte big-endian length, then that many key bytes decoded with the platform
	 * charset, and anything after them is ignored. Example: 00 00 00 03 61 62 63 gives "abc". A
	 * negative length throws NegativeArraySizeException, and a length running past the end throws
	 * BufferUnderflowException.
	 */
	@Override
	public void configChannel( byte[] aConfigData) throws InvalidParameterException {
			
		Log.d(TAG, "Configuring channel..."); 
		
		if( aConfigData != null && aConfigData.length > 0 ) {
			
			ByteBuffer buf = ByteBuffer.wrap( aConfigData );
			
			int keyLenght = buf.getInt(); 
			
			final byte[] key = new byte[ keyLenght ];
			
			buf.get( key );			
			
			mPublicKey = new String( key );
			
		}
		else {
			
			throw new java.security.InvalidParameterException("Configuration channel data is null or empty" );
		}
	
	}
    
	@Override
	public void dispose() {
		
	    super.dispose();
	    
		// The null check lets dispose run before init or a second time. The service is unbound
		// before the reference is dropped.
		if( mBillingService != null ){
			
			mBillingService.unbind();
		}
		
		mBillingService = null;
	    
	}

	/**
	 * True when signature is the market's SHA1withRSA signature of signedData under the channel's key.
	 */
	private boolean verifySignature(String signedData, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			// A null signature yields false. Bad Base64 or a key that does not parse ends in the
			// catch and also yields false. signedData must not be null.
			return signature != null && verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(TAG, "Purchase signature not verified: " + e);
			return false;
		}
	}

	/**
     * A {@link BillingObserver} is used to get callbacks when Android Market sends messages to this application and forwards purchase state changes to the billing client.
     */
    private class BillingManagerPurchaseObserver implements BillingObserver {

        
		/**
		 * The arguments are not kept; the observer works through the outer client's fields.
		 */
		public BillingManagerPurchaseObserver( Activity vActivity, Handler handler) {
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
            Log.d(TAG, "Billing supported: " + supported );
        }

        @Override
        public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
            try {
                // Zero flag mask, flag values and extra flags, so the intent is sent unchanged.
                mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Failed to show the buy page", e);
            }
        }

        @Override
        public void onPurchaseStateChange(BillingConstants.PurchaseState purchaseState, String itemId,
                String signedData, String signature) {
        	
            Log.d(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            
            // Only PURCHASED is reported, and other states are only logged. A purchase whose
            // signature does not verify is reported as failed, not succeeded.
            if( purchaseState == BillingConstants.PurchaseState.PURCHASED ) {
            	
            	notifyPurchaseStateChanged( verifySignature( signedData, signature ) ? AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED : AMAPaymentStatus.PAYMENT_STATUS_FAILED, itemId );
            	
            }
            
        }

        /**
         * This is called when we receive a response code from Android Market for a RequestPurchase request that we made.
         * @param request purchase request
         * @param responseCode response code of the request
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchaseRequest request, BillingConstants.ResponseCode responseCode) {
                Log.d(TAG, request.itemId + ": " + responseCode);
                
                
            // Reported as SENT; the final result for the item arrives later through
            // onPurchaseStateChange.
            if (responseCode == BillingConstants.ResponseCode.RESULT_OK ) {
                
            	// message sent to Android server for processing.
                                
                Log.d( TAG, "Purchase was successfully sent to server" );
             
                notifyPurchaseStateChanged( AMAPaymentStatus.PAYMENT_STATUS_SENT, request.itemId );
                
            } else if( responseCode == BillingConstants.ResponseCode.RESULT_USER_CANCELED ) {
            	
	            Log.d(TAG, "User canceled purchase");
	            
	            notifyPurchaseStateChanged( AMAPaymentStatus.PAYMENT_STATUS_CANCELED, request.itemId );
	           
	            
            } else {
            	
                // Every other response code, including service errors, is reported as failed.
                Log.d(TAG, "Purchase failed");
                
                notifyPurchaseStateChanged( AMAPaymentStatus.PAYMENT_STATUS_FAILED, request.itemId );
                
            }
        }

        @Override
        public void onRestoreTransactionsResponse( BillingService.RestoreTransactionsRequest request, BillingConstants.ResponseCode responseCode) {
        	
            
        }
    }

}
