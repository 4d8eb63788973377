package com.garsazo;

/**
 * Lets the app take over links that point outside the portal.
 */
public interface GMGUrlHook {
	/**
	 * Return true when the URL was handled; false sends it to an external viewer.
	 */
	public boolean overrideURL(String url);
}
