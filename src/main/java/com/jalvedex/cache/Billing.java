package com.jalvedex.cache;

import android.content.Context;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.web.WebViewController;

import java.util.List;

/**
 * In-app billing where the device has none: nothing is supported and a purchase only tells the
 * user so. PlayBilling is the market's.
 */
public class Billing {
	public boolean billingSupported() {
		// Always false here, which tells callers there is no market billing.
		return false;
	}

	/** Whether the market takes version 2 requests (subscriptions). */
	public boolean billingV2Supported() {
		return false;
	}

	public BillingObserver getObserver() {
		// No observer here, so callers must allow null.
		return null;
	}

	/** Opens the store of the user's purchases that the server has not confirmed yet. */
	public void initPurchaseDB(int uid) {
	}

	public void purchase(Context context, WebViewController controller, String productId) {
		// Only a toast; the controller gets no answer.
		ThreadUtils.showToast(Papaya.getString("bill_nopurchase"), Toast.LENGTH_LONG);
	}

	/** Sends the market's signed data of accepted orders to the server for its check. */
	void verifyPurchase(String signedData, String signature,
			List<Security.VerifiedPurchase> purchases) {
	}

	public void clean() {
	}
}
