/*
 * Plugs the PayPal mobile library into PaymentWrapper. One PayPal object, created on first use
 * with shipping turned off, is kept in a static field and makes checkout buttons.
 * showCheckoutButton places a single shared button at absolute coordinates on a page and, when it
 * is tapped, opens a list dialog built from the page's JSON callback; hideButton removes it.
 * showPayment launches PayPal's activity with request code 8, and onActivityFinished handles the
 * outcome, reporting a successful payment's transaction id to the server.
 */
package com.jalvedex.payment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.cache.AppNavigator;
import com.jalvedex.cache.Logger;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.PaymentWrapper;
import com.jalvedex.cache.R;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.cache.UrlRequest;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.WebListDialogWrapper;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalPayment;

public final class PaypalWrapper extends PaymentWrapper
{
	/**
	 * Static, so at most one button is placed at a time; showing a new one removes the old one
	 * first.
	 */
	private static CheckoutButton paymentButton;
	private static PayPal paypal;

	public static void initialize(Context context)
	{
	}

	/**
	 * PaymentWrapper.getInstance constructs this class by name, and construction sets up the
	 * PayPal object at once.
	 */
	public PaypalWrapper()
	{
		initPaypal();
	}

	/**
	 * Does nothing when the PayPal object already exists.
	 */
	public static void initPaypal()
	{
		if (paypal == null)
		{
			paypal = PayPal.initWithAppID(Papaya.getApplicationContext(), "YOUR_PAYPAL_APP_ID", 1);
			boolean shipping = false;
			paypal.setShippingEnabled(shipping);
		}
	}

	@Override
	public final CheckoutButton getPaymentButton(Activity activity, int buttonText, int textSize)
	{
		// Repeats initPaypal's set-up in case paypal is still null.
		if (paypal == null)
		{
			paypal = PayPal.initWithAppID(Papaya.getApplicationContext(), "YOUR_PAYPAL_APP_ID", 1);
			boolean shipping = false;
			paypal.setShippingEnabled(shipping);
		}

		// A new button is created on each call; placing it is left to the caller.
		final CheckoutButton button = paypal.getPaymentButton(buttonText, activity, textSize);

		return button;
	}

	@Override
	public final void hideButton(View parent)
	{
		try
		{
			// Removes the button only when it sits directly under the given parent, so hiding on
			// one page leaves a button shown on another page in place.
			if (paymentButton != null && paymentButton.getParent() == parent)
			{
				ThreadUtils.removeFromSuperView(paymentButton);
				paymentButton = null;
			}
		}
		catch (Exception e)
		{
			Logger.e(e, "Failed in hideButton");
		}
	}

	@Override
	public final void onActivityFinished(int requestCode, Intent data, Activity activtiy)
	{
		Logger.w("onActivityFinished code = %s", requestCode);

		// here if intent callback is successful
		if (requestCode == Activity.RESULT_OK)
		{
			try
			{
				String transactionId = data.getStringExtra("com.paypal.android.TRANSACTION_ID");

				if (Logger.debugEnabled)
					Logger.d("paypal success:%s", transactionId);

				// The transaction id is appended to the query string; a failed request only shows
				// a toast and a finished one is only logged.
				UrlRequest request = new UrlRequest(NetUtils.createURL("json_paypal_handle_request?transactionid="
						+ transactionId), false);
				request.setDelegate(new UrlRequest.RequestDelegate() {
					public void requestFailed(UrlRequest request, int ret)
					{
						ThreadUtils.showToast("Connection Failed", Toast.LENGTH_LONG);
					}

					public void requestFinished(UrlRequest request)
					{
						Logger.w("paypal request finished ");
					}
				});
				request.start(true);
			}
			catch (Exception e)
			{
				Logger.e(e, "Failed in onActivityFinished");
			}
		}
		else if (requestCode == Activity.RESULT_CANCELED)
		{
			try
			{
				if (Logger.debugEnabled)
					Logger.d("paypal canceled:");
			}
			catch (Exception e)
			{
				Logger.e(e, "Failed in onActivityFinished");
			}
		}
		else if (requestCode == 2)
		{
			// the payment failed: examine the error ID
			try
			{
				String errorID = data.getStringExtra("com.paypal.android.ERROR_ID");
				String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");

				Logger.w("paypal failed:%s,%s", errorID, errorMessage);

				// Only error id "-1" shows a dialog, whose OK button just closes it; other ids are
				// only logged.
				if ("-1".equals(errorID))
				{
					CustomDialog.Builder alertDialogBuilder = new CustomDialog.Builder(activtiy);
					alertDialogBuilder.setMessage(R.stringID("paypal_start_failed"));
					alertDialogBuilder.setPositiveButton(R.stringID("alert_button_ok"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton)
								{
								}
							});
					alertDialogBuilder.show();
				}
			}
			catch (Exception e)
			{
				Logger.e(e, "Failed in onActivityFinished");
			}
		}
	}

	@Override
	public final void showCheckoutButton(PageView pageView, int buttonText, int left, int top, String callback)
	{
		// A null page, or a page without an owner activity, shows nothing.
		if (pageView != null)
		{
			try
			{
				final Activity activity = pageView.getOwnerActivity();

				if (activity != null)
				{
					if (paymentButton != null)
					{
						ThreadUtils.removeFromSuperView(paymentButton);
					}

					// The text size passed here is always 1, whatever the page asks for.
					paymentButton = getPaymentButton(activity, buttonText, 1);
					android.widget.AbsoluteLayout.LayoutParams layoutParams = new android.widget.AbsoluteLayout.LayoutParams(
							android.widget.AbsoluteLayout.LayoutParams.WRAP_CONTENT,
							android.widget.AbsoluteLayout.LayoutParams.WRAP_CONTENT, left, top);

					paymentButton.setLayoutParams(layoutParams);
					ThreadUtils.addView(pageView, paymentButton, true);

					final PageView page = pageView;
					final String jsonCallback = callback;
					// The JSON callback is parsed again on every tap, and each tap opens a new
					// dialog on the owner activity.
					paymentButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							new WebListDialogWrapper(new CustomDialog.Builder(activity).create(), page,
									NetUtils.parseJsonObject(jsonCallback)).getDialog().show();
						}
					});
				}
			}
			catch (Exception e)
			{
				Logger.e(e, "Failed in showCheckoutButton");
			}
		}
	}

	@Override
	public final void showPayment(Activity activity, float amount, String currency)
	{
		Logger.w("paypal show payment a %s,mount = %f currency = %s", activity, amount, currency);

		// A null activity does nothing; any error while building the payment or starting the
		// activity is logged and swallowed.
		if (activity != null)
		{
			try
			{
				PayPalPayment newPayment = new PayPalPayment();

				// 充值金额
				newPayment.setAmount(amount);
				// 货币类型，以美元为例，用“USD”表示
				newPayment.setCurrency(currency);
				// 充值的接受方
				newPayment.setRecipient("payment@examplegames.example");
				// 充值的简短描述
				newPayment.setItemDescription("buy papayas");
				// 在paypal网页中显示的商家
				newPayment.setMerchantName("ExampleGames");
				Logger.w("paypal wrappler show !!");

				Intent paypalIntent = new Intent(activity, PayPalActivity.class);
				paypalIntent.putExtra("com.paypal.android.PAYPAL_PAYMENT", newPayment);
				// 启动paypal充值界面，参数8表示requestCode
				AppNavigator.startActivityForResult(activity, paypalIntent, 8);
			}
			catch (Exception e)
			{
				Logger.e(e, "Failed in showPayment");
			}
		}
	}
}
