package com.garsazo.billing.samsung;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SamsungClient extends AMABillingClient implements PlasmaListener {

	
	private static final String NAME = "Plasma";
	private static final String TAG = "SamsungClient";
	
    private Plasma mPlasma;
	
    /**
     * Read only when init builds the Plasma object, so configChannel has to run before init for a
     * new id to be used.
     */
    private String mItemGroupId = "YOUR_ITEM_GROUP_ID";
	private static final int MAX_ITEMS = 64;
	
    private int mTransactionId = 0;
	
	public SamsungClient( Activity vActivity, Handler aHandler){
		
		super ( vActivity, aHandler);
		setName(NAME);
	}
	
	@Override
	public void init() { 
		
		super.init();
		
        // Transaction ids restart at 1 on every init and rise by one per request.
        mTransactionId = 1;

        // Instantiates Samsung Apps SDK Object
        mPlasma = new Plasma( mItemGroupId , mActivity);

        // Set Plasma listener defined in this class
        mPlasma.setPlasmaListener(this);

	}


	@Override
	public boolean requestPurchase(String itemName) {

		
		// Needs init first. mPlasma is null before init and after dispose, and this call then
		// throws NullPointerException.
		mPlasma.requestPurchaseItem( mTransactionId++, itemName);
		
		// SENT is reported as soon as the request is handed over, and true is returned whatever
		// the outcome. The result arrives later in the callbacks below.
		notifyPurchaseStateChanged( AMAPaymentStatus.PAYMENT_STATUS_SENT, itemName );
		
		
		return true;
	}

	
	 /**
     * @param transactionId transaction id
     * @param resultCodeInt 0:OK, otherwise:Fail
     * @param itemList Available items list
     */
    public void onItemInformationListReceived(int transactionId, int resultCodeInt,
            ArrayList<ItemInformation> itemList) {
    }

    /**
     * @param transactionId transaction id
     * @param resultCodeInt 0:OK, otherwise:Fail
     * @param purchaseTicket ticket of the initialized purchase
     */
    public void onPurchaseItemInitialized(int transactionId, int resultCodeInt,
            PurchaseTicket purchaseTicket) {

        // The transaction is initialized successfully.
        if( resultCodeInt == 0) {

            purchaseTicket.getPurchaseId();
            Log.d(TAG, "Purchase transaction is successfully initialized");

        } else {

            Log.e(TAG, "Purchase transaction failed to initialize. Reason: "
                    + resultCodeInt);
            
            // No ticket is available on this path, so the failure is reported with a null item.
            notifyPurchaseStateChanged( AMAPaymentStatus.PAYMENT_STATUS_FAILED, null );
        }
    }

    /**
     * @param transactionId transaction id
     * @param resultCodeInt 0:OK, 100:Canceled by User, otherwise:Fail
     * @param purchasedItem information of the purchased item
     */
    
    public void onPurchaseItemFinished(int transactionId, int resultCodeInt,
            PurchasedItemInformation purchasedItem) {
        
        if (resultCodeInt == 100) {

            // Both cancel (100) and success read the item id, so purchasedItem must be non-null
            // for those codes.
            notifyPurchaseStateChanged( AMAPaymentStatus.PAYMENT_STATUS_CANCELED, purchasedItem.getItemId() );
            
            Log.d(TAG, "Transaction canceled by user");

        } else if( resultCodeInt == 0 ) {

            notifyPurchaseStateChanged( AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, purchasedItem.getItemId() );
            
            Log.d(TAG, "Transaction finished successfully");

        } else {

        	notifyPurchaseStateChanged( AMAPaymentStatus.PAYMENT_STATUS_FAILED, null );
        	
            Log.d(TAG, "Transaction failed Reason: " + resultCodeInt);
        }
    }

    /**
     * @param transactionId transaction id
     * @param resultCodeInt 0:OK, otherwise:Fail
     * @param purchasedItemList list of purchased items
     */
    public void onPurchasedItemInformationListReceived(int transactionId, int resultCodeInt,
            ArrayList<PurchasedItemInformation> purchasedItemList) {       
    }
    
   
    @Override
	public void configChannel(byte[] aConfigData) {
			
		// Same length-prefixed layout as the Google channel but with no null check. Null input
		// throws NullPointerException, and fewer than 4 bytes throw BufferUnderflowException.
		ByteBuffer buf = ByteBuffer.wrap( aConfigData );
			
			// length-prefixed item group id
			int keyLenght = buf.getInt(); 
			
			final byte[] key = new byte[ keyLenght ];
			
			buf.get( key );			
			
			mItemGroupId = new String( key );
	     	
	}
    
	@Override
	public void dispose() {
		
		super.dispose();
		
		mPlasma = null;	    
	}
}
