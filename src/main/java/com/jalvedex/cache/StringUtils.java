package com.jalvedex.cache;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * String, number and reflection helpers, with small pools of reusable buffers and builders.
 */
public final class StringUtils {
	public static final Random random = new Random();
	/**
	 * At most 4 buffers and 4 builders are kept. Releases beyond that are dropped and left to the
	 * collector.
	 */
	private static final ArrayList<byte[]> bytesPool = new ArrayList<byte[]>(4);
	private static final ArrayList<StringBuilder> builderPool = new ArrayList<StringBuilder>(4);

	private StringUtils() {
	}

	/**
	 * A pooled buffer of at least the given length; hand it back with releaseBytes.
	 */
	public static byte[] acquireBytes(int length) {
		synchronized (bytesPool) {
			// Takes the first buffer from the end that is large enough. It may be longer than
			// asked and holds old bytes, so callers must track their own length. A miss allocates
			// a buffer that is not pooled.
			for (int i = bytesPool.size() - 1; i >= 0; i--)
				if (bytesPool.get(i).length >= length)
					return bytesPool.remove(i);
		}
		return new byte[length];
	}

	public static void releaseBytes(byte[] bytes) {
		if (bytes != null)
			synchronized (bytesPool) {
				// The contains check keeps one array from being pooled twice, which would hand the
				// same buffer to two callers.
				if (bytesPool.size() < 4 && !bytesPool.contains(bytes))
					bytesPool.add(bytes);
			}
	}

	/**
	 * An empty pooled builder; releaseStringBuilder returns its text and takes it back.
	 */
	public static StringBuilder acquireStringBuilder(int capacity) {
		synchronized (builderPool) {
			// Any pooled builder is taken whatever its capacity. capacity only sizes a new
			// builder, at least 16.
			if (!builderPool.isEmpty())
				return builderPool.remove(builderPool.size() - 1);
		}
		return new StringBuilder(Math.max(capacity, 16));
	}

	public static String releaseStringBuilder(StringBuilder builder) {
		String text = builder.toString();
		releaseOnly(builder);
		return text;
	}

	public static void releaseOnly(StringBuilder builder) {
		if (builder != null) {
			// Cleared before pooling so the next caller gets an empty builder. The caller must not
			// use it after release.
			builder.setLength(0);
			synchronized (builderPool) {
				if (builderPool.size() < 4 && !builderPool.contains(builder))
					builderPool.add(builder);
			}
		}
	}

	public static void clear() {
		synchronized (bytesPool) {
			bytesPool.clear();
		}
		synchronized (builderPool) {
			builderPool.clear();
		}
	}

	public static int bitSet(int flags, int bit, int value) {
		// For example, bitSet(4, 0, 1) gives 5 and bitSet(5, 2, 0) gives 1. Java masks the shift
		// count, so bit 32 acts as bit 0.
		return value != 0 ? flags | (1 << bit) : flags & ~(1 << bit);
	}

	public static String date2String(String pattern, Date date) {
		try {
			// A new SimpleDateFormat per call, because instances are not thread-safe. A bad
			// pattern or a null date gives null.
			return new SimpleDateFormat(pattern).format(date);
		} catch (Exception e) {
			return null;
		}
	}

	private static int dateField(Date date, int field) {
		// Uses the default time zone and locale.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(field);
	}

	public static int getYear(Date date) {
		return dateField(date, Calendar.YEAR);
	}

	/** 1 for January. */
	public static int getMonth(Date date) {
		return dateField(date, Calendar.MONTH) + 1;
	}

	public static int getDay(Date date) {
		return dateField(date, Calendar.DAY_OF_MONTH);
	}

	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean existClass(String name) {
		try {
			// false means the class is looked up without running its static initializers.
			Class.forName(name, false, StringUtils.class.getClassLoader());
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public static Object newInstance(String name) {
		try {
			// Needs a public no-argument constructor. Any failure, including a missing class,
			// gives null.
			return Class.forName(name).newInstance();
		} catch (Throwable e) {
			Logger.w("Failed to create instance of %s: %s", name, e);
			return null;
		}
	}

	/**
	 * An instance of the subclass where it exists, else of the base class.
	 */
	public static Object newSubClassInstance(String subClass, String baseClass) {
		return newInstance(existClass(subClass) ? subClass : baseClass);
	}

	/**
	 * String.format that gives the pattern back when the arguments don't fit it.
	 */
	public static String format(String pattern, Object... args) {
		try {
			return String.format(pattern, args);
		} catch (Exception e) {
			Logger.w("Failed to format %s", pattern);
			return pattern;
		}
	}

	public static byte[] getBytes(String text) {
		if (text == null)
			return null;
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this fallback to the platform charset is not expected
			// to run.
			return text.getBytes();
		}
	}

	public static String utf8String(byte[] bytes, String defaultValue) {
		if (bytes == null)
			return defaultValue;
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return defaultValue;
		}
	}

	public static int intValue(Object value) {
		return intValue(value, 0);
	}

	public static int intValue(Object value, int defaultValue) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		// Other objects are parsed from toString after trimming, so " 12 " gives 12. Text that is
		// not a number gives the default.
		return value == null ? defaultValue : parseInt(value.toString(), defaultValue);
	}

	public static int parseInt(String text, int defaultValue) {
		try {
			// Null text throws inside the try and gives the default.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long longValue(String text, long defaultValue) {
		try {
			return Long.parseLong(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	public static String nonNullString(String text, String fallback) {
		return text != null ? text : fallback;
	}

	public static String nullAsEmpty(String text) {
		return text == null ? "" : text;
	}

	public static String toString(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	public static String toString(Object[] values) {
		return Arrays.toString(values);
	}

	public static void safeSleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see the interrupt. The sleep
			// ends early.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The element at index, or defaultValue when the list is null, too short or holds null there.
	 */
	public static Object sget(List list, int index, Object defaultValue) {
		if (list == null || index < 0 || index >= list.size())
			return defaultValue;
		Object value = list.get(index);
		return value != null ? value : defaultValue;
	}

	public static Object sget(List list, int index) {
		return sget(list, index, null);
	}

	public static int sgetInt(List list, int index, int defaultValue) {
		return intValue(sget(list, index), defaultValue);
	}

	public static int sgetInt(List list, int index) {
		return sgetInt(list, index, 0);
	}

	public static long sgetLong(List list, int index, long defaultValue) {
		Object value = sget(list, index);
		// Numbers convert directly, so a Double of 2.9 gives 2. Anything else is parsed as text.
		return value instanceof Number ? ((Number) value).longValue() : longValue(value == null ? null : value.toString(), defaultValue);
	}
}
