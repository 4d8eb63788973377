/*
 * Raises REFRESH on its ChargeDialog without dismissing it, so the dialog stays open.
 */
package com.jalvedex.cache;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
	private ChargeDialog dialog;

	RefreshClickListener(ChargeDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(View v) {
		dialog.raiseSignal(DialogSignal.REFRESH);
	}
}
