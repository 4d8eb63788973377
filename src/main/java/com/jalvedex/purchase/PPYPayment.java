package com.jalvedex.purchase;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase paid in papayas: name, description, total price and the game's payload. The
 * payload's "item_num" is the number of units bought (1 when absent).
 */
public class PPYPayment {
	private String name;
	private String description;
	private int papayas;
	private JSONObject payload;
	private PPYPaymentDelegate delegate;
	private int iconID;
	private Drawable iconDrawable;
	private String iconURL;
	private String transactionID;
	private String receipt;

	public PPYPayment(String name, String description, int papayas, JSONObject payload,
			PPYPaymentDelegate delegate) {
		this.name = name;
		this.description = description;
		this.papayas = papayas;
		this.payload = payload;
		this.delegate = delegate;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** Total price in papayas. */
	public int getPapayas() {
		return papayas;
	}

	public int getAmount() {
		// Falls back to 1 both with no payload and with a payload lacking a numeric item_num.
		return payload == null ? 1 : payload.optInt("item_num", 1);
	}

	/** Price of one unit; the whole price when the amount is not positive. */
	public int getUnitPrice() {
		int amount = getAmount();
		// Integer division drops the remainder: 10 papayas for 3 items gives 3 each. A zero or
		// negative count would divide by zero or go negative, so it returns the whole price.
		return amount > 0 ? papayas / amount : papayas;
	}

	public JSONObject getPayload() {
		return payload;
	}

	/** The payment as the server reads it, the same fields that json_iap sends. */
	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("desc", description);
			json.put("ppys", papayas);
			if (payload != null) {
				// The payload is sent as a string holding JSON, not as a nested object.
				json.put("payload", payload.toString());
			}
		} catch (JSONException e) {
			// put only fails on a null key or a non-finite number, neither of which is used here
		}
		return json;
	}

	public PPYPaymentDelegate getDelegate() {
		return delegate;
	}

	public int getIconID() {
		return iconID;
	}

	public void setIconID(int iconID) {
		this.iconID = iconID;
	}

	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}
}
