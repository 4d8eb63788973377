package com.jalvedex.cache;

import android.widget.Toast;

import com.alipay.android.app.IRemoteServiceCallback;
import com.jalvedex.Papaya;

/**
 * Receives the end of an Alipay payment from the pay service and tells the user how it went.
 */
final class PayResultCallback extends IRemoteServiceCallback.Stub {
	private AlixPayHelper owner;

	PayResultCallback(AlixPayHelper owner) {
		this.owner = owner;
	}

	@Override
	public final void payEnd(boolean paid, String result) {
		Logger.i("alipay result: %s", result);
		// the activity was kept for this payment only
		owner.activity = null;
		// Only the paid flag picks the message; the result string goes to the log and is never
		// shown to the user.
		ThreadUtils.showToast(Papaya.getString(paid ? "charge_done" : "toast_failpay"),
				Toast.LENGTH_LONG);
	}
}
