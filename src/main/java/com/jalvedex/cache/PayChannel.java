package com.jalvedex.cache;

/**
 * A way to pay money for papayas outside the SDK's balance, started with the order to pay.
 */
public abstract class PayChannel {
	/** price in yuan, order the order's id, title what the user pays for */
	public abstract void start(String price, String order, String title);
}
