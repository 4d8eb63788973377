/*
 * Starts an in-app purchase through the Papaya SDK and reports the result for each item id back
 * through NativeCalls.warnListener. onBuyRequest hands a RunPapayaPayment to PapayaMain.doAction,
 * which either calls its doAction with the main activity or calls cancelAction. doAction stores
 * the activity and posts the object to the UI thread, where run builds the PPYPayment and submits
 * it. A per-payment delegate then reports a finished payment as true, and a failed or closed one
 * as false.
 */
package com.welvodor.Papaya;

import android.app.Activity;
import android.util.Log;

import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.PPYSocial;

import org.json.JSONException;
import org.json.JSONObject;

public class PapayaShop {
	private static final boolean bUsePapayaShop = true;

	private static final String sLoggingTag = "Babel Rising 3D / PapayaShop";

	/**
	 * If Papaya is off, the listener hears false at once; otherwise PapayaMain.doAction either
	 * runs the payment or cancels it, and cancelling also reports false.
	 */
	public static void onBuyRequest(int iItemId, int iPrice, String sTitle,	String sDescription, String sIconId) 
	{
		if (PapayaMain.bUsePapaya && bUsePapayaShop) {
			// The payment is started through the Papaya action handling.
			PapayaMain.doAction(new RunPapayaPayment(iItemId, iPrice, sTitle,
					sDescription, sIconId));
		} else {
			NativeCalls.warnListener(iItemId, false);
		}
	}

	/**
	 * Runnable so that the payment can be run on the UI thread.
	 */
	private static class RunPapayaPayment implements Runnable, PapayaMain.PapayaConnectedAction
	{
		private int _ItemId;
		private int _cost;
		private String _name, _description, _sIconId;
		/**
		 * Only doAction sets this, and run reads it, so run must not be called before doAction.
		 */
		private Activity _oMainActivity;

		public RunPapayaPayment(int iItemId, int iCost, String sName,
				String sDescription, String sIconId) {
			_ItemId = iItemId;
			_cost = iCost;
			_name = sName;
			_description = sDescription;
			_sIconId = sIconId;
		}

		@Override
		public void run() {
			Log.d(sLoggingTag, "[MANDOSHOP] run \"addPayment\" in thread "
					+ Thread.currentThread().getId());

			// A JSON error is only logged, and the payment still goes ahead with whatever the
			// payload holds.
			JSONObject payload = new JSONObject();
			try {
				payload.putOpt("item_num", 1);
				payload.putOpt("item_id", 0);
			} catch (JSONException e) {
				Log.d("PapayaShop",
						"[MANDOSHOP] Catching JSON exception!!!");
			}

			PapayaPaymentDelegate paymentDelegate = new PapayaPaymentDelegate(
					_ItemId);

			PPYPayment payment = new PPYPayment(_name, _description, _cost,
					payload, paymentDelegate);

			// An empty name skips the lookup; getIdentifier returns 0 when no drawable has that
			// name, and then no icon is set.
			if (!(_sIconId.compareTo("") == 0)) {

				int iIconId = _oMainActivity.getResources().getIdentifier(
						_sIconId, "drawable", _oMainActivity.getPackageName());

				Log.d(sLoggingTag, "[MANDOSHOP] icon id = \"" + iIconId + "\".");
				if (!(iIconId == 0))
					payment.setIconID(iIconId);
			}
			PPYSocial.addPayment(_oMainActivity, payment, false);
		}

		@Override
		public void doAction(Activity oMainActivity) {
			_oMainActivity = oMainActivity;
			// The activity is stored before posting because run needs it on the UI thread.
			oMainActivity.runOnUiThread(this);

		}

		/**
		 * Each payment gets its own delegate, so each callback reports the item it was created
		 * for.
		 */
		private class PapayaPaymentDelegate implements PPYPaymentDelegate {
			private int _ItemId;

			public PapayaPaymentDelegate(int iItemId) {
				_ItemId = iItemId;
			}

			@Override
			public void onPaymentFinished(PPYPayment payment) {
				Log.d(sLoggingTag, "[MANDOSHOP] payment SUCCESSFULL!");

				NativeCalls.warnListener(_ItemId, true);
			}

			@Override
			public void onPaymentFailed(PPYPayment payment, int errorCode,
					String error) {
				// This method will be called if an error occurred.
				// The error code can be:
				// 1) -1: failed because not enough papayas
				// 2) other: another failure
				if (errorCode == -1) {
					Log.d(sLoggingTag,
							"[MANDOSHOP] payment failed because not enough papayas!");
				} else {
					Log.d(sLoggingTag,
							"[MANDOSHOP] payment failed because has failed! : "
									+ error + " with error code = " + errorCode);
				}

				// Both kinds of failure report false; the error code changes only the log message.
				NativeCalls.warnListener(_ItemId, false);
			}

			@Override
			public void onPaymentClosed(PPYPayment payment) {
				// This method will be called if user closed the payment panel.
				Log.d(sLoggingTag,
						"[MANDOSHOP] payment failed because has been closed!");

				NativeCalls.warnListener(_ItemId, false);
			}
		};

		@Override
		public void cancelAction() {
			// Reached when Papaya is disabled or no main activity exists yet.
			NativeCalls.warnListener(_ItemId, false);
		}
	};

}
