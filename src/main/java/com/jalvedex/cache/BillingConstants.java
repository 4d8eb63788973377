package com.jalvedex.cache;

/**
 * Values of the market's in-app billing protocol (version 1 and 2).
 */
public final class BillingConstants {
	/** Returned where a request has no ID to wait on. */
	public static final long INVALID_REQUEST_ID = -1;

	private BillingConstants() {
	}

	/**
	 * The market's response codes; the ordinal is the code the market sends.
	 */
	public enum ResponseCode {
		/**
		 * The ordinal is the code, so new values may go only at the end.
		 */
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/** An unknown code reads as RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			// An out-of-range code gives RESULT_ERROR; 7 and -1 both do.
			return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
		}
	}

	/**
	 * State of one order in the market's signed purchase data.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			// An unknown state reads as CANCELED, so it is never taken as a purchase.
			return index >= 0 && index < values.length ? values[index] : CANCELED;
		}
	}
}
