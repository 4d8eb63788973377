package com.jalvedex.cache;

import android.app.PendingIntent;
import android.content.Intent;

import com.jalvedex.billing.BillingService;

/**
 * What BillingService reports back about its requests to the market.
 */
public interface BillingObserver {
	/** type is the product type asked about: "inapp" or "subs". */
	void onBillingSupported(boolean supported, String type);

	/** Shows the market's buy page for a purchase the market accepted. */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent);

	/**
	 * responseCode answers the request itself; the order's state comes through
	 * onPurchaseStateChange.
	 */
	void onRequestPurchaseResponse(BillingService.RequestPurchaseRequest request,
			BillingConstants.ResponseCode responseCode);

	void onRestoreTransactionsResponse(BillingService.RestoreTransactionsRequest request,
			BillingConstants.ResponseCode responseCode);

	/**
	 * Each order of the market's signed data, for the app's own billing registered with
	 * BillingService.register; that billing checks the signature of signedData itself. The SDK's
	 * billing reads the orders in verifyPurchase.
	 */
	default void onPurchaseStateChange(BillingConstants.PurchaseState purchaseState, String itemId,
			String signedData, String signature) {
	}
}
