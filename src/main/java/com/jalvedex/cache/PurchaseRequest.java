/*
 * A UrlRequest for a Purchase's URL that requires a session id and keeps the Purchase for
 * getPurchase.
 */
package com.jalvedex.cache;

public final class PurchaseRequest extends UrlRequest {
	private Purchase purchase;
	
	public PurchaseRequest(Purchase purchase) {
		// purchase must not be null, and its URL is null if building the URL failed.
		super(purchase.getURL(), false);
		this.purchase = purchase;
		setRequireSid(true);
	}
	
	public Purchase getPurchase() {
		return purchase;
	}
}
