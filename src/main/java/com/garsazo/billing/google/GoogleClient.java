package com.garsazo.billing.google;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAPaymentStatus;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

public class GoogleClient extends AMABillingClient {



	static GoogleClient instance;

	private BillingService mBillingService;
	private BillingManagerPurchaseObserver mPurchaseObserver;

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
                
        mBillingService = new BillingService();
        mBillingService.setContext( mActivity);    
        
        ResponseHandler.register( mPurchaseObserver);
        
	}

	
    @Override
    public boolean requestPurchase(String itemName) {
    	
    	Log.d(TAG, "Request purchase: " + itemName );
    	
    	
    	if( !mbSupported ) {
    		return false;  
    		
    	} 
    	
		return mBillingService.requestPurchase( itemName, null);
    	
    }

  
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
	    
		if( mBillingService != null ){
			
			mBillingService.unbind();
		}
		
		mBillingService = null;
	    
	}

	/**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends messages to this application and forwards purchase state changes to the billing client.
     */
    private class BillingManagerPurchaseObserver extends PurchaseObserver {

        
		public BillingManagerPurchaseObserver( Activity vActivity, Handler handler) {
            super( vActivity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Log.d(TAG, "Billing supported: " + supported );
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                long purchaseTime, String developerPayload) {
        	
            Log.d(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            
            if( purchaseState == Consts.PurchaseState.PURCHASED ) {
            	
            	notifyPurchaseStateChanged( AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, itemId );
            	
            }
            
        }

        /**
         * This is called when we receive a response code from Android Market for a RequestPurchase request that we made.
         * @param request purchase request
         * @param responseCode response code of the request
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
                Log.d(TAG, request.mProductId + ": " + responseCode);
                
                
            if (responseCode == Consts.ResponseCode.RESULT_OK ) {
                
            	// message sent to Android server for processing.
                                
                Log.d( TAG, "Purchase was successfully sent to server" );
             
                notifyPurchaseStateChanged( AMAPaymentStatus.PAYMENT_STATUS_SENT, request.mProductId );
                
            } else if( responseCode == Consts.ResponseCode.RESULT_USER_CANCELED ) {
            	
	            Log.d(TAG, "User canceled purchase");
	            
	            notifyPurchaseStateChanged( AMAPaymentStatus.PAYMENT_STATUS_CANCELED, request.mProductId );
	           
	            
            } else {
            	
                Log.d(TAG, "Purchase failed");
                
                notifyPurchaseStateChanged( AMAPaymentStatus.PAYMENT_STATUS_FAILED, request.mProductId );
                
            }
        }

        @Override
        public void onRestoreTransactionsResponse( BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
        	
            
        }
    }

}
