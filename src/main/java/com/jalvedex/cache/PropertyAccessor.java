/*
 * Reads and writes bean-style properties by reflection. A key like "user.name" becomes a chain of
 * public getUser() and getName() calls, and for writes a final setName call. Values to write
 * arrive as strings and are parsed into an argument array. Errors are logged and turn into null
 * results or silent no-ops.
 */
package com.jalvedex.cache;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public final class PropertyAccessor {

	/**
	 * "name" becomes "Name"; keys that are empty or already start uppercase come back unchanged.
	 */
	public static String capitalize(String key) {
		if (StringUtils.isEmpty(key) || Character.isUpperCase(key.charAt(0))) {
			return key;
		} else {
			return key.substring(0, 1).toUpperCase() + key.substring(1);
		}
	}

	/**
	 * Each dot-separated segment is read from the previous result, starting with o. A null at any
	 * step ends the walk with null.
	 */
	public static Object getProperty(Object o, String key) {
		if (o == null || key == null) {
			return null;
		} else {
			try {
				Object value = null;
				String[] keys = key.split("\\.");
				for (int i = 0; i < keys.length; i++) {
					String k = keys[i];
					if (i == 0) {
						value = o;
					}
					value = getSimpleProperty(value, k);
					if (value == null) {
						return null;
					}
				}
				return value;
			} catch (Exception e) {
				Logger.w(e, "Failed to get property %s from %s", key, o);
				return null;
			}
		}
	}

	private static final Object[] emptyArgs = new Object[0];

	/**
	 * Invokes the first public method named "get" plus the capitalized key, with no arguments. If
	 * that method takes parameters, the invoke fails and null is returned; no matching method also
	 * gives null.
	 */
	public static Object getSimpleProperty(Object o, String key) {
		if (o == null || key == null) {
			return null;
		} else {
			try {
				String methodName = "get" + capitalize(key);
				Method[] methods = o.getClass().getMethods();
				for (int i = 0; i < methods.length; i++) {
					final Method m = methods[i];
					if (m.getName().equals(methodName)) {
						return m.invoke(o, emptyArgs);
					}
				}
				return null;
			} catch (Exception e) {
				Logger.w(e, "Fauled to get simple property %s from %s", key, o);
				return null;
			}
		}
	}

	public static void setProperty(Object o, String key, int value) {
		try {
			setProperty(o, key, JSONObject.numberToString(value));
		} catch (JSONException e) {
			Logger.w(e, "Failed to set int property %s, %s, %d", o, key, value);
		}
	}

	/**
	 * Resolves all but the last segment through getters, then sets the last one; a null
	 * intermediate makes the call a no-op.
	 */
	public static void setProperty(Object o, String key, String value) {
		if (o == null || key == null) {
			return;
		}
		try {
			String[] keys = key.split("\\.");
			Object currentObj = o;
			for (int i = 0; i < keys.length; i++) {
				String k = keys[i];
				if (i < keys.length - 1) {
					currentObj = getSimpleProperty(currentObj, k);
					if (currentObj == null) {
						return;
					}
				} else {
					setSimpleProperty(currentObj, k, value);
				}
			}
		} catch (Exception e) {
			Logger.w(e, "Failed to setProperty %s, %s, %s", o, key, value);
		}
	}

	/**
	 * Tries each public method named "set" plus the capitalized key with the arguments parsed from
	 * value, and stops at the first that succeeds. Overloads whose parameters do not fit the
	 * parsed arguments are skipped.
	 */
	public static void setSimpleProperty(Object o, String key, String value) {
		if (o == null || key == null) {
			return;
		}
		try {
			String methodName = "set" + capitalize(key);
			Method[] methods = o.getClass().getMethods();
			for (int i = 0; i < methods.length; i++) {
				final Method m = methods[i];
				if (m.getName().equals(methodName)) {
					final Object[] args = NetUtils.parseJsonAsArray(value);
					try {
						m.invoke(o, args);
						return;
					} catch (Exception e) {
						if (Logger.debugEnabled) {
							Logger.d("Failed to invoke %s, %s, %s, %s, %s\n\t%s", o, key, value, m, args, e);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.w(e, "Faile to setSimpleProperty %s, %s, %s", o, key, value);
		}
	}

}
