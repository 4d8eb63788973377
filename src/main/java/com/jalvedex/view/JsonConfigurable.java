package com.jalvedex.view;

import org.json.JSONObject;

/**
 * A view that the page script configures with a JSON context.
 */
public interface JsonConfigurable {
	/**
	 * HorizontalBar drops its old buttons and rebuilds them on every call.
	 */
	void refreshWithCtx(JSONObject ctx);
}
