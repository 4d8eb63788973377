package com.jalvedex.cache;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.billing.BillingService;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.web.WebViewController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * In-app billing through the market's billing service. A purchase runs: requestPurchase, the
 * market's buy page, the market's signed data (through BillingService and Security), then the
 * server's check of that data (json_iab_verify), which credits the papayas. A purchase started by
 * the purchase dialog carries PurchaseFlow's payment along, and the server debits it in the same
 * step. Data the server has not confirmed stays in a per-user store and is sent again at login.
 */
public final class PlayBilling extends Billing implements BillingObserver,
		UrlRequest.RequestDelegate {
	private static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	private final Context context;
	private final BillingService service;
	private boolean supported;
	private boolean v2Supported;
	private SharedPreferences purchaseDB;
	/**
	 * Each verification in flight, mapped to the signed data it sent, so its reply can remove that
	 * data from purchaseDB.
	 */
	private final HashMap<UrlRequest, String> sentData = new HashMap<UrlRequest, String>();

	// the purchase in progress
	private Context purchaseContext;
	private WebViewController controller;
	private String productId;
	private PPYPayment payment;

	public PlayBilling(Context context) {
		// Only the application context is kept; the context of a purchase is held apart in
		// purchaseContext.
		this.context = context.getApplicationContext();
		service = new BillingService(context);
		// Without a market to bind, billing stays unsupported and nothing is bound. The check runs
		// after BillingProvider holds this billing, since the service asks it for the observer.
		if (!context.getPackageManager().queryIntentServices(new Intent(BIND_ACTION), 0).isEmpty()) {
			ThreadUtils.post(new Runnable() {
				@Override
				public void run() {
					service.checkBillingSupported("inapp");
					service.checkBillingSupported("subs");
				}
			});
		}
	}

	@Override
	public boolean billingSupported() {
		return supported;
	}

	@Override
	public boolean billingV2Supported() {
		return v2Supported;
	}

	@Override
	public BillingObserver getObserver() {
		return this;
	}

	@Override
	public void initPurchaseDB(int uid) {
		// One store per user id, keyed by signed data with the signature as value. Entries left
		// from earlier sessions go out again, without payments.
		purchaseDB = context.getSharedPreferences("ppy_purchases_" + uid, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : purchaseDB.getAll().entrySet()) {
			sendVerification(entry.getKey(), String.valueOf(entry.getValue()), null);
		}
	}

	@Override
	public void purchase(Context context, WebViewController controller, String productId) {
		// Until the market reports support, or after clean, the base Billing handles the purchase.
		if (!supported) {
			super.purchase(context, controller, productId);
			return;
		}
		this.purchaseContext = context;
		this.controller = controller;
		this.productId = productId;
		// Only the purchase dialog (no page) buys papayas for the payment waiting in PurchaseFlow.
		this.payment = controller == null ? PurchaseFlow.payment : null;
		if (controller != null) {
			controller.showLoading();
		}
		// A request the service refuses ends the purchase at once as unavailable.
		if (!service.requestPurchase(productId)) {
			purchaseEnded(BillingConstants.ResponseCode.RESULT_SERVICE_UNAVAILABLE, "billing unavailable");
		}
	}

	@Override
	public void clean() {
		// Afterwards purchases fall back to the base class, and no data is stored or removed until
		// initPurchaseDB runs again.
		service.unbind();
		supported = false;
		v2Supported = false;
		purchaseDB = null;
	}

	@Override
	public void onBillingSupported(boolean supported, String type) {
		Logger.i("billing supported %s: %s", type, supported);
		// Any type other than "subs" sets the main flag.
		if ("subs".equals(type)) {
			v2Supported = supported;
		} else {
			this.supported = supported;
		}
	}

	@Override
	public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		// Starting the buy page needs an activity. A purchase started from another context uses
		// the active one.
		Activity activity = purchaseContext instanceof Activity ? (Activity) purchaseContext
				: AppNavigator.getActiveActivity();
		try {
			activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (Exception e) {
			Logger.w(e, "Failed to show the buy page");
			purchaseEnded(BillingConstants.ResponseCode.RESULT_ERROR, "Failed to show the buy page");
		}
	}

	/**
	 * RESULT_OK only means the market took the order; its result comes with the signed data.
	 */
	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchaseRequest request,
			BillingConstants.ResponseCode responseCode) {
		Logger.i("purchase response %s", responseCode);
		if (responseCode != BillingConstants.ResponseCode.RESULT_OK) {
			purchaseEnded(responseCode, responseCode.name());
		}
	}

	/** The restored orders themselves arrive as signed data, like new ones. */
	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactionsRequest request,
			BillingConstants.ResponseCode responseCode) {
		Logger.i("restore transactions response %s", responseCode);
	}

	@Override
	void verifyPurchase(String signedData, String signature,
			List<Security.VerifiedPurchase> purchases) {
		HashMap<String, PPYPayment> payments = null;
		for (Security.VerifiedPurchase purchase : purchases) {
			// Only the purchase in progress is matched. Other orders in the data, restored ones
			// included, are stored and verified without payments.
			if (productId != null && productId.equals(purchase.productId)) {
				if (purchase.purchaseState != BillingConstants.PurchaseState.PURCHASED) {
					purchaseEnded(BillingConstants.ResponseCode.RESULT_USER_CANCELED,
							purchase.purchaseState.name());
				} else if (payment != null) {
					payments = new HashMap<String, PPYPayment>();
					payments.put(productId, payment);
				}
			}
		}
		if (purchaseDB != null) {
			// Stored before the check goes out, so data whose check fails or never returns is sent
			// again at the next login.
			purchaseDB.edit().putString(signedData, signature).commit();
		}
		sendVerification(signedData, signature, payments);
	}

	private void sendVerification(String signedData, String signature,
			HashMap<String, PPYPayment> payments) {
		PurchaseRequest request = new PurchaseRequest(new Purchase(signedData, signature, payments));
		request.setDelegate(this);
		// The request itself is the key, so the same data sent twice gives two entries.
		sentData.put(request, signedData);
		request.start(true);
	}

	/**
	 * The server answers with an encrypted JSON object: a positive "status" once it accepted the
	 * data, and for a request carrying payments the request's "secret" and the payment's "tid" and
	 * "receipt".
	 */
	@Override
	public void requestFinished(UrlRequest request) {
		String signedData = sentData.remove(request);
		Purchase purchase = ((PurchaseRequest) request).getPurchase();
		JSONObject reply = NetUtils.parseJsonObject(NetUtils.decrypt(StringUtils.utf8String(request.getData(), null)));
		// answered, accepted or not: the data is not sent again
		if (purchaseDB != null) {
			purchaseDB.edit().remove(signedData).commit();
		}
		// A nonzero secret on the sent purchase must come back unchanged in the reply.
		if (reply.optInt("status", 0) <= 0
				|| (purchase.getSecret() != 0 && reply.optLong("secret") != purchase.getSecret())) {
			purchaseEnded(BillingConstants.ResponseCode.RESULT_ERROR,
					reply.optString("error", "Invalid server response"));
			return;
		}
		// a check sent again at login, while nothing or the dialog's own purchase waits
		if (productId == null || (purchase.getSecret() == 0 && payment != null)) {
			return;
		}
		// Read before finishPurchase clears it.
		PPYPayment paid = payment;
		finishPurchase();
		ThreadUtils.showToast(Papaya.getString("bill_purchase"), Toast.LENGTH_LONG);
		if (paid != null) {
			paid.setTransactionID(reply.optString("tid", null));
			paid.setReceipt(reply.optString("receipt", null));
			if (paid.getDelegate() != null) {
				paid.getDelegate().onPaymentFinished(paid);
			}
		}
	}

	/** The data stays in the store, to be sent again at the next login. */
	@Override
	public void requestFailed(UrlRequest request, int errorCode) {
		// Only the in-flight entry goes; nothing is removed from purchaseDB.
		sentData.remove(request);
		Logger.w("purchase check failed: %d", errorCode);
		purchaseEnded(BillingConstants.ResponseCode.RESULT_ERROR, "Failed to verify purchase");
	}

	/**
	 * Drops the purchase in progress. A null productId means none is running.
	 */
	private void finishPurchase() {
		if (controller != null) {
			controller.hideLoading();
		}
		purchaseContext = null;
		controller = null;
		productId = null;
		payment = null;
	}

	/**
	 * Ends the purchase in progress unpaid: a cancel closes its payment, anything else fails it.
	 */
	private void purchaseEnded(BillingConstants.ResponseCode responseCode, String error) {
		// Without a purchase in progress this does nothing, so a late or second failure shows no
		// toast and calls no delegate.
		if (productId == null) {
			return;
		}
		PPYPayment unpaid = payment;
		finishPurchase();
		ThreadUtils.showToast(Papaya.getString("bill_nopurchase"), Toast.LENGTH_LONG);
		PPYPaymentDelegate delegate = unpaid == null ? null : unpaid.getDelegate();
		if (delegate == null) {
			return;
		}
		if (responseCode == BillingConstants.ResponseCode.RESULT_USER_CANCELED) {
			delegate.onPaymentClosed(unpaid);
		} else {
			// The code given to the delegate is the ordinal of the response code.
			delegate.onPaymentFailed(unpaid, responseCode.ordinal(), error);
		}
	}
}
