/*
 * Handles the reply to the order-logging request that ShenzhoufuRecharge.startPay sends. A body
 * that parses to 1 starts the actual card recharge; any other body, or a failed request, only
 * shows the localized failure toast and logs.
 */
package com.jalvedex.cache;

import android.widget.Toast;

import com.jalvedex.Papaya;

final class RechargeOrderCallback implements UrlRequest.RequestDelegate
{
	private ShenzhoufuRecharge recharge;

	RechargeOrderCallback(ShenzhoufuRecharge recharge)
	{
		this.recharge = recharge;
	}

	public final void requestFailed(UrlRequest request, int errorCode)
	{
		ThreadUtils.showToast(Papaya.getString("charge_shenzhoufu_failed"), Toast.LENGTH_SHORT);
		Logger.w("connect to order server failed, statuscode = %d", errorCode);
	}

	public final void requestFinished(UrlRequest request)
	{
		byte[] data = request.getData();
		String strData = StringUtils.utf8String(data, null);
		int state = StringUtils.parseInt(strData, 0);
		// Only exactly 1 proceeds; any other value is treated as a refused order and no recharge
		// is attempted.
		if (state == 1)
		{
			recharge.startRecharge();
		}
		else
		{
			Logger.w("order to server return 0,restart request");
			ThreadUtils.showToast(Papaya.getString("charge_shenzhoufu_failed"), Toast.LENGTH_SHORT);
		}

	}
}
