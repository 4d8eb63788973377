package com.jalvedex.cache;

import android.net.Uri;

import java.util.Locale;

/**
 * One Alipay order: its id, title and price, as the order info that the pay service reads.
 */
public final class PayOrder {
	private final float price;
	private final String order;
	private final String title;

	public PayOrder(float price, String order, String title) {
		this.price = price;
		this.order = order;
		this.title = title;
	}

	/** out_trade_no, subject and total_fee (two decimals), URL-encoded. */
	public String getInfo() {
		// Locale.US keeps the decimal separator a dot on any device; for example, 6.5 gives
		// total_fee=6.50.
		return "out_trade_no=" + Uri.encode(order) + "&subject=" + Uri.encode(title)
				+ "&total_fee=" + String.format(Locale.US, "%.2f", price);
	}
}
