package com.jalvedex.cache;

import android.util.Log;

/**
 * The SDK's log, on android.util.Log under one tag. A message with arguments is a
 * String.format pattern. The flags let callers skip building costly debug and verbose lines.
 */
public final class Logger {
	private static final String TAG = "Papaya";
	/**
	 * dw checks debugEnabled; verbose is left for callers to test before they build costly lines.
	 */
	public static boolean debugEnabled = false;
	public static boolean verbose = false;

	private Logger() {
	}

	/**
	 * A null pattern gives "null". A call without arguments returns the pattern as it is, so a
	 * lone '%' in plain text is never parsed. A pattern that does not fit its arguments is kept
	 * and each argument is appended after a comma, so logging does not throw. For example, ("id
	 * %d", "x") gives "id %d, x".
	 */
	private static String message(String pattern, Object... args) {
		if (pattern == null || args == null || args.length == 0)
			return String.valueOf(pattern);
		try {
			return String.format(pattern, args);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder(pattern);
			for (Object arg : args)
				builder.append(", ").append(arg);
			return builder.toString();
		}
	}

	public static void v(String pattern, Object... args) {
		Log.v(TAG, message(pattern, args));
	}

	public static void d(String pattern, Object... args) {
		Log.d(TAG, message(pattern, args));
	}

	public static void d(Throwable t, String pattern, Object... args) {
		Log.d(TAG, message(pattern, args), t);
	}

	public static void i(String pattern, Object... args) {
		Log.i(TAG, message(pattern, args));
	}

	public static void i(Throwable t, String pattern, Object... args) {
		Log.i(TAG, message(pattern, args), t);
	}

	public static void w(String pattern, Object... args) {
		Log.w(TAG, message(pattern, args));
	}

	public static void w(Throwable t, String pattern, Object... args) {
		Log.w(TAG, message(pattern, args), t);
	}

	public static void e(String pattern, Object... args) {
		Log.e(TAG, message(pattern, args));
	}

	public static void e(Throwable t, String pattern, Object... args) {
		Log.e(TAG, message(pattern, args), t);
	}

	/** A warning that is only logged while debugging. */
	public static void dw(String pattern, Object... args) {
		if (debugEnabled)
			w(pattern, args);
	}

	public static void dw(Throwable t, String pattern, Object... args) {
		if (debugEnabled)
			w(t, pattern, args);
	}

	/** Logs that a script-bridge feature is not available in this build. */
	public static void missedFeature(String name) {
		w("missed feature: %s", name);
	}

	/** Logs that the calling method is not implemented in this build. */
	public static void warnIncomplete() {
		// The caller is taken two frames up from getStackTrace; with a shorter trace "?" is
		// logged.
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		StackTraceElement caller = trace.length > 2 ? trace[2] : null;
		w("incomplete: %s", caller != null ? caller.getClassName() + "." + caller.getMethodName() : "?");
	}
}
