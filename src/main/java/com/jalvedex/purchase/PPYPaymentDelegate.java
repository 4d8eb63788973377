package com.jalvedex.purchase;

/**
 * Receives the end of one payment: exactly one of the three callbacks runs for it.
 */
public interface PPYPaymentDelegate {
	/**
	 * The payment completed; neither of the other two callbacks runs for it.
	 */
	void onPaymentFinished(PPYPayment payment);

	/**
	 * errorCode -1 means the balance was short; other codes come from the server or a channel.
	 */
	void onPaymentFailed(PPYPayment payment, int errorCode, String error);

	void onPaymentClosed(PPYPayment payment);
}
