package com.garsazo.billingmanager;

/**
 * The clients call both onPurchaseFinished and onPurchaseStateChanged for every state change,
 * finished first, despite the deprecation.
 */
public interface AMABillingObserver {

    @Deprecated
    public void onBillingSupported(boolean supported);

	// Managing the state of the payment and reverting back/finishing the operation in the game
    public void onPurchaseStateChanged(AMAPaymentStatus state,
	    String itemId); /* This should be returned at any puchase state change*/

    @Deprecated
    public void onPurchaseFinished(AMAPaymentStatus state,
	    String itemId);
}
