/*
 * A WebViewController that also records the controller it was opened from and the Dialog hosting
 * it. Both start null and are set by the caller after construction.
 */
package com.jalvedex.cache;

import android.app.Dialog;
import android.content.Context;

import com.jalvedex.web.WebViewController;

public final class SubWebViewController extends WebViewController {

	private WebViewController parentController;
	private Dialog dialog;

	public SubWebViewController(Context context, String uri) {
		super();
		initialize(context, uri);
	}

	public final Dialog getDialog() {
		return dialog;
	}

	public final WebViewController getParentController() {
		return parentController;
	}

	public final void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public final void setParentController(WebViewController parentController) {
		this.parentController = parentController;
	}

}
