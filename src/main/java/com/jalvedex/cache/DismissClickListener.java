/*
 * Dismisses its ChargeDialog without raising any signal, unlike CloseClickListener.
 */
package com.jalvedex.cache;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	private ChargeDialog dialog;

	DismissClickListener(ChargeDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(View v) {
		dialog.dismiss();
	}
}
