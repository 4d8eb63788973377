/*
 * Lists payment outcomes and maps an integer position to one, falling back to undefined.
 */
package com.garsazo.billingmanager;

public enum AMAPaymentStatus {
	PAYMENT_STATUS_UNDEFINED,
	PAYMENT_STATUS_SUCCEEDED,
	PAYMENT_STATUS_CANCELED,
	PAYMENT_STATUS_FAILED,
	PAYMENT_STATUS_ALREADY_ENTITLED,
	PAYMENT_STATUS_INVALID_ITEM,
	PAYMENT_STATUS_SENT;
	
	/**
	 * Uses declaration order, so 1 gives SUCCEEDED, while negative values or 7 and above give
	 * UNDEFINED.
	 */
	public static AMAPaymentStatus valueOf(int index) {
		final AMAPaymentStatus[] values = values();
		if (index >= 0 && index < values.length)
			return values[index];
		return PAYMENT_STATUS_UNDEFINED;
	}
}
