/*
 * Handles the reply to a ShenZhouFu charge request for a ChargeActivity. The reply body is parsed
 * as an integer code.
 */
package com.jalvedex.cache;

import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.view.charge.ChargeActivity;

public final class ShenZhouFuCallback implements UrlRequest.RequestDelegate, MainThreadListener {
	private ChargeActivity activity;

	public ShenZhouFuCallback(ChargeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void requestFailed(UrlRequest request, int statusCode) {
		ThreadUtils.showToast(Papaya.getString("charge_szf_error_default"), Toast.LENGTH_SHORT);
		Logger.w("failed to connect ShenZhouFu  status code = %d",
				new Object[] { Integer.valueOf(statusCode) });
	}

	@Override
	public final void requestFinished(UrlRequest request) {
		String reply = StringUtils.utf8String(request.getData(), null);
		// Example: a reply of 105 shows the string charge_szf_error_105.
		int code = Integer.valueOf(reply).intValue();
		switch (code) {
		// Marks the activity's status and starts query task 37 on the stored order id.
		case 200:
			this.activity.status = 1;
			Logger.w("finished ShenZhouFu data = %s", new Object[] { reply });
			this.activity.progressDialog.setWaitingState("refresh");
			this.activity.startSpiningQueryTask(37,
					ShenzhoufuRecharge.orderId);
			break;
		case 104:
		case 105:
		case 107:
		case 915:
			ThreadUtils.showToast(
					Papaya.getString(new StringBuilder()
							.append("charge_szf_error_").append(code).toString()),
					Toast.LENGTH_SHORT);
			break;
		default:
			ThreadUtils.showToast(Papaya.getString("charge_szf_error_default"),
					Toast.LENGTH_SHORT);
		}
		// Logged after every parsed code, not only after code 200.
		Logger.w("successfull to connect ShenZhouFu data = %s ",
				new Object[] { reply });
	}
}
