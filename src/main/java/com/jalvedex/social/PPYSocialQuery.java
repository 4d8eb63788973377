package com.jalvedex.social;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * A named request to the server with its parameters (text, numbers, flags, or bytes), sent by
 * SocialInternalBase.submitQuery. The delegate gets the server's JSON answer or the failure.
 */
public final class PPYSocialQuery {

	public interface QueryDelegate {
		/**
		 * Exactly one of these two callbacks reports the outcome of a submitted query.
		 */
		public void onQueryFailed(PPYSocialQuery query, String error);

		public void onQueryResponse(PPYSocialQuery query, JSONObject response);
	}

	private final String queryName;
	private final QueryDelegate queryDelegate;
	/**
	 * LinkedHashMap keeps parameters in the order they were first put. Putting an existing key
	 * again replaces its value but keeps its original position.
	 */
	private final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

	public PPYSocialQuery(String queryName, QueryDelegate delegate) {
		this.queryName = queryName;
		this.queryDelegate = delegate;
	}

	/**
	 * Returns the live map, not a copy, so callers can add or remove parameters before the query
	 * is sent.
	 */
	public final LinkedHashMap<String, Object> getParams() {
		return this.params;
	}

	public final QueryDelegate getQueryDelegate() {
		return this.queryDelegate;
	}

	public final String getQueryName() {
		return this.queryName;
	}

	/**
	 * Returns this so calls can be chained, e.g. new PPYSocialQuery(name, d).put("a", 1).put("b",
	 * true).
	 */
	public final PPYSocialQuery put(String key, Object value) {
		this.params.put(key, value);
		return this;
	}
}
