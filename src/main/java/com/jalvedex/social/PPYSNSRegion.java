package com.jalvedex.social;

/**
 * The social network region: its servers, keys and payment channels.
 */
public enum PPYSNSRegion {
	/**
	 * Declaration order fixes ordinal(): GLOBAL is 0 and CHINA is 1.
	 */
	GLOBAL("Global"), CHINA("China");

	/** The region's name, as SocialConfigBase.regionName holds it. */
	public final String region;

	PPYSNSRegion(String region) {
		this.region = region;
	}
}
