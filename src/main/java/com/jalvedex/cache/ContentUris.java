/*
 * Holds the content URI prefix for web cache files.
 */
package com.jalvedex.cache;

public final class ContentUris {
	private ContentUris() {
		;
	}

	public static String cacheUriPrefix = "content://com.jalvedex.package.webcache/cache/";
}
