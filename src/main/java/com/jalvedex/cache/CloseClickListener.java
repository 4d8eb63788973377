/*
 * Dismisses its ChargeDialog and then raises CLOSE, so signal handlers run after the dialog is
 * gone.
 */
package com.jalvedex.cache;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	private ChargeDialog dialog;

	CloseClickListener(ChargeDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(View v) {
		dialog.dismiss();
		dialog.raiseSignal(DialogSignal.CLOSE);
	}
}
