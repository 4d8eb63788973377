package com.jalvedex.cache;

import android.content.Context;

import com.jalvedex.Papaya;

import java.util.HashMap;

public final class R {
	static final class ResourceIdCache {

		private HashMap<String, Integer> idMap = new HashMap<String, Integer>();
		private String type;

		public ResourceIdCache(String type) {
			this.type = type;
		}

		public final int lookupId(String name, boolean prefixed) {
			String resourceName = name;
			if (prefixed)
				resourceName = "ppy_" + name;

			Integer cachedId = this.idMap.get(resourceName);
			if (cachedId == null) {
				int id = Papaya.getApplicationContext().getResources()
						.getIdentifier(resourceName, this.type, R.packageName);
				if (id == 0)
					Logger.e("id of %s for %s is 0", this.type, resourceName);

				cachedId = Integer.valueOf(id);
				this.idMap.put(resourceName, cachedId);
			}
			return cachedId.intValue();
		}
	}

	private static final ResourceIdCache animCache = new R.ResourceIdCache(
			"anim");
	private static final ResourceIdCache drawableCache = new R.ResourceIdCache(
			"drawable");
	private static final ResourceIdCache idCache = new R.ResourceIdCache("id");
	private static final ResourceIdCache layoutCache = new R.ResourceIdCache(
			"layout");
	private static String packageName;
	private static final ResourceIdCache stringCache = new R.ResourceIdCache(
			"string");

	private static final ResourceIdCache styleCache = new R.ResourceIdCache(
			"style");

	public static int animID(String name) {
		try {
			int i = animCache.lookupId(name, true);
			return i;
		} catch (Exception exception) {
			Logger.e(exception, "Failed to get anim id: " + name);
		}
		return 0;
	}

	public static int drawableID(String name) {
		try {
			int i = drawableCache.lookupId(name, true);
			return i;
		} catch (Exception exception) {
			Logger.e(exception, "Failed to get drawable id: " + name);
		}
		return 0;
	}

	public static int drawableID(String name, boolean prefixed) {
		try {
			int i = drawableCache.lookupId(name, prefixed);
			return i;
		} catch (Exception exception) {
			Logger.e(exception, "Failed to get drawable id: " + name);
		}
		return 0;
	}

	public static int id(String name) {
		try {
			int i = idCache.lookupId(name, false);
			return i;
		} catch (Exception exception) {
			Logger.e(exception, "Failed to get id: " + name);
		}
		return 0;
	}

	public static int layoutID(String name) {
		try {
			int i = layoutCache.lookupId(name, true);
			return i;
		} catch (Exception exception) {
			Logger.e(exception, "Failed to get layout id: " + name);
		}
		return 0;
	}

	public static void setup(Context context) {
		packageName = context.getPackageName();
	}

	public static int stringID(String name) {
		try {
			int i = stringCache.lookupId(name, true);
			return i;
		} catch (Exception exception) {
			Logger.e(exception, "Failed to get string id: " + name);
		}
		return 0;
	}

	public static int styleID(String name) {
		try {
			int i = styleCache.lookupId(name, true);
			return i;
		} catch (Exception exception) {
			Logger.e(exception, "Failed to get style id: " + name);
		}
		return 0;
	}
}
