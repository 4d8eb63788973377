/*
 * A lazily created singleton. It is an LBSWrapper, created by name through reflection, when that
 * class can be found, and a plain LocationWrapper otherwise. The base init only reads the maps API
 * key from the config and discards it.
 */
package com.jalvedex.cache;

import com.jalvedex.social.PPYSocial;

public class LocationWrapper {
	/**
	 * The static initializer calls getInstance, so the choice is made when the class loads. The
	 * cast fails if the named class is not a LocationWrapper.
	 */
	private static LocationWrapper instance = getInstance();
	
	public static LocationWrapper getInstance() {
		if (instance == null) {
			// Use the LBS implementation when it is bundled with the app
			if (StringUtils.existClass("com.jalvedex.location.LBSWrapper")) {
				instance = (LocationWrapper) StringUtils.newInstance("com.jalvedex.location.LBSWrapper");
			} else {
				instance = new LocationWrapper();
			}
		}
		return instance;
	}
	
	public void init(PPYSocial.Config config) {
		config.getAndroidMapsAPIKey();
	}
}
