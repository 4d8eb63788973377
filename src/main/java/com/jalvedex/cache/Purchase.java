/*
 * Holds the URL for a purchase request and a secret number. One constructor takes both directly.
 * The other builds a JSON object with data and signature, plus a nested object of payment JSON and
 * a time-based secret when payments are given. It then encrypts that JSON into the x parameter of
 * json_iab_verify. A malformed URL or a JSON failure leaves url null, and secret stays 0 when
 * payments is null.
 */
package com.jalvedex.cache;

import android.net.Uri;

import com.jalvedex.purchase.PPYPayment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONStringer;

public final class Purchase {
	private URL url;
	private long secret;
	
	public Purchase(String url, long secret) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.secret = secret;
	}
	
	public Purchase(String data, String signature, HashMap payments) {
		JSONStringer jsonStringer = new JSONStringer();
		try {
			jsonStringer.object().key("data").value(data).key("signature").value(signature);
			if (payments != null) {
				JSONStringer pJson = new JSONStringer();
				pJson.object();
				// Keys must be strings and values PPYPayment; any other type throws
				// ClassCastException, which the JSONException catch does not handle.
				for (String key : (Set<String>) payments.keySet()) {
					PPYPayment payment = (PPYPayment) payments.get(key);
					pJson.key(key).value(payment.getJson());
				}
				// The current time in milliseconds is both stored in the field and written into
				// the JSON, so getSecret returns the same value that was sent.
				secret = System.currentTimeMillis();
				pJson.key("secret").value(secret);
				pJson.endObject();
				jsonStringer.key("payments").value(pJson);
			}
			jsonStringer.endObject();
			String jsonString = jsonStringer.toString();
			// Uri.encode escapes the encrypted text so it can sit in the query string.
			url = NetUtils.createURL("json_iab_verify?x=" + Uri.encode(NetUtils.encrypt(jsonString)));
		} catch (JSONException jsonException) {
			Logger.e(jsonException, "Failed to construct Purchase Object");
		}
	}
	
	public long getSecret() {
		return secret;
	}

	public URL getURL() {
		return url;
	}
}
