/*
 * Provides the payment entry point. getInstance lazily creates one shared object: a PaypalWrapper
 * when that class can be found and instantiated by name, and otherwise this base, whose methods do
 * nothing and whose button getter returns null.
 */
package com.jalvedex.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

/**
 * 
 * 支付的基类，默认实现不做任何事。Paypal相关的代码，实现在PaypalWrapper中。
 * 
 */
public class PaymentWrapper
{
	private static PaymentWrapper instance = null;

	public static void initialize(Context context)
	{
	}

	protected PaymentWrapper()
	{
	};

	public static PaymentWrapper getInstance()
	{
		if (instance == null)
		{
			// The lookup is by name at run time, so this class has no compile-time dependency on
			// PaypalWrapper.
			if (StringUtils.existClass("com.jalvedex.payment.PaypalWrapper"))
			{
				instance = (PaymentWrapper) StringUtils.newInstance("com.jalvedex.payment.PaypalWrapper");
				Logger.w("exist wrapper instance = %s", instance);
			}
			else
			{
				instance = new PaymentWrapper();
				Logger.w("not exist wrapper instance = %s", instance);
			}
		}
		Logger.w("getinstance instance = %s", instance);
		return instance;
	}

	public Button getPaymentButton(Activity activity, int buttonText, int textSize)
	{
		// Callers must handle null, which this base always returns.
		return null;
	}

	public void hideButton(View parent)
	{
	}

	public void onActivityFinished(int requestCode, Intent data, Activity activtiy)
	{
	}

	public void showCheckoutButton(PageView pageView, int buttonText, int left, int top, String callback)
	{
	}

	public void showPayment(Activity activity, float mount, String currency)
	{
	}
}
