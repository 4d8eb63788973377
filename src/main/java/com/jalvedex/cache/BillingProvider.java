/*
 * Holds one shared Billing object that is chosen on first use, and lets an instance open a named
 * asset as a stream. initialize uses PlayBilling when android.content.IntentSender can be found
 * and a plain Billing otherwise. getBilling calls initialize on every call, so it builds the
 * object once and then returns the same one. destroy cleans it and drops it, and the next
 * getBilling builds a fresh one.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.content.res.AssetManager;

import com.jalvedex.Papaya;

import java.io.IOException;
import java.io.InputStream;

public final class BillingProvider {
	private static Billing billing;
	
	private String assetName;
	
	@SuppressWarnings("unused")
	private BillingProvider() {
	}
	
	public BillingProvider(String assetName) {
		this.assetName = assetName;
	}
	
	public static void destroy() {
		// Needs billing to exist, so call it only after initialize or getBilling has set it.
		billing.clean();
		billing = null;
	}
	
	public static Billing getBilling() {
		initialize(Papaya.getApplicationContext());
		return billing;
	}
	
	public static void initialize(Context context) {
		try {
			if (billing == null) {
				if (StringUtils.existClass("android.content.IntentSender")) {
					billing = new PlayBilling(context);
				}
				// If the PlayBilling constructor throws, control jumps to the catch and billing
				// stays null, so the next getBilling tries again.
				if (billing == null) {
					billing = new Billing();
				}
			}
		} catch (Exception e) {
			Logger.e(e, "Failed to initialize billing");
		}
	}
	
	/**
	 * Returns null, after logging, when no asset name was given or the asset cannot be opened.
	 */
	public InputStream openAssetInput(AssetManager asset) {
		if (assetName != null) {
			try {
				return asset.open(assetName);
			} catch (IOException e) {
				Logger.w(e, "Failed to openAssetInput %s", new Object[] { assetName });
			}
		} else {
			Logger.w("not an asset fd", new Object[0]);
		}
		return null;
	}
	
	public InputStream openInput(AssetManager asset) {
		return openAssetInput(asset);
	}
}
