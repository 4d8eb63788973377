package com.jalvedex.cache;

import com.jalvedex.social.internal.SocialConfigBase;

/**
 * Settings of the Amazon Payments channel. The page that starts it sets the price (USD) and the
 * papayas bought; CbuiUrlLoader stores the caller reference that the server made.
 */
public final class AmazonPaymentConfig {
	public static String accessKeyId = "YOUR_AMAZON_ACCESS_KEY_ID";
	public static String secretKey = "YOUR_AMAZON_SECRET_KEY";
	/**
	 * Static, so they are shared by the whole process and hold the last payment's values.
	 */
	public static String price;
	public static String papayas;
	/** The server's page that makes a caller reference for a price and papayas. */
	public static String createCallReferenceUrl = "json_amazon_callerreference";
	public static String callerReference;
	/** Where the pipeline returns; AmazonActivity catches it before it loads. */
	public static String callbackUrl = SocialConfigBase.serverUrl + "social/amazon_return";

	private AmazonPaymentConfig() {
	}
}
