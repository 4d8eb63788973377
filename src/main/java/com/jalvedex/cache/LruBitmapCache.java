package com.jalvedex.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps by name, keeping the most recently used ones up to a number of entries.
 */
public final class LruBitmapCache extends LruCache<String, Bitmap> {
	/**
	 * sizeOf is not overridden, so the limit counts bitmaps, not bytes.
	 */
	public LruBitmapCache() {
		this(64);
	}

	public LruBitmapCache(int maxEntries) {
		super(maxEntries);
	}
}
