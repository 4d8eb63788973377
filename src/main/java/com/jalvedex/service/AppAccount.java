package com.jalvedex.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account of the device (name and type, such as com.google).
 */
public final class AppAccount {
	public final String name;
	public final String type;

	public AppAccount(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/** [{"name", "type"}, ...] */
	public static JSONArray toJSONArray(AppAccount[] accounts) throws JSONException {
		// One object per account, in array order. An empty array gives [] and a null array throws.
		JSONArray array = new JSONArray();
		for (AppAccount account : accounts)
			array.put(new JSONObject().put("name", account.name).put("type", account.type));
		return array;
	}
}
