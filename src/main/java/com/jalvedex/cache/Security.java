package com.jalvedex.cache;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nonces of the purchase-information requests, and the reading of the market's signed purchase
 * data. The signature itself is checked by the server (json_iab_verify), so verifyPurchase hands
 * data and signature to the billing for that check.
 */
public final class Security {
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Holds only nonces generated in this process, and is touched only through the synchronized
	 * methods, which share the class lock.
	 */
	private static final HashSet<Long> knownNonces = new HashSet<Long>();

	private Security() {
	}

	/**
	 * One order of the signed data.
	 */
	public static final class VerifiedPurchase {
		public final BillingConstants.PurchaseState purchaseState;
		public final String notificationId;
		public final String productId;
		public final String orderId;

		VerifiedPurchase(BillingConstants.PurchaseState purchaseState, String notificationId,
				String productId, String orderId) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
		}
	}

	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		knownNonces.add(nonce);
		return nonce;
	}

	public static synchronized void removeNonce(long nonce) {
		knownNonces.remove(nonce);
	}

	private static synchronized boolean isNonceKnown(long nonce) {
		return knownNonces.contains(nonce);
	}

	/**
	 * Returns the orders of signedData, or null when it is missing, unreadable, or answers a nonce
	 * this process did not send (or already used). Each accepted data set goes to the billing's
	 * server check once.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		if (signedData == null) {
			Logger.w("purchase data is null");
			return null;
		}
		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			JSONObject json = new JSONObject(signedData);
			// A missing nonce reads as 0, which is refused unless 0 was itself generated.
			long nonce = json.optLong("nonce");
			if (!isNonceKnown(nonce)) {
				Logger.w("unknown nonce %d", nonce);
				return null;
			}
			// Removed before the orders are read, so the same data is refused a second time even
			// when reading the orders fails below.
			removeNonce(nonce);
			JSONArray orders = json.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// purchaseState and productId are required, and either one missing fails the whole
				// set with null. notificationId and orderId may be null.
				purchases.add(new VerifiedPurchase(
						BillingConstants.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.optString("notificationId", null), order.getString("productId"),
						order.optString("orderId", null)));
			}
		} catch (JSONException e) {
			Logger.w(e, "Failed to read purchase data");
			return null;
		}
		// Reached only with a known nonce and every order read. A missing or empty orders array
		// still goes to the check, with an empty list.
		BillingProvider.getBilling().verifyPurchase(signedData, signature, purchases);
		return purchases;
	}
}
