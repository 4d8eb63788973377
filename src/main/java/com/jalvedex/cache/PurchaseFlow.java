/*
 * Starts a papaya purchase by fetching the user's papaya balance and the list of in-app billing
 * offers, then opening the dialog that fits. With enough papayas it shows the register step and
 * then an item or confirm dialog. Otherwise it opens a charge screen in the China region, or a
 * BuyPapayasDialog with or without a chosen offer. The constructor sends the request and the two
 * RequestDelegate callbacks finish the flow. The payment is held in a static field, so starting a
 * new flow replaces it for any flow still waiting on its reply.
 */
package com.jalvedex.cache;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseFlow implements UrlRequest.RequestDelegate {
  /**
   * Shared by every instance. The Runnables below read it when they run, not when they are
   * created.
   */
  public static PPYPayment payment;
  int papayasOwned;
  Context context;
  boolean itemPurchase;

  private ProgressDialog loadingDialog;

  public PurchaseFlow(final Context context, final PPYPayment payment,
      final boolean itemPurchase) {
    this.context = context;
    PurchaseFlow.payment = payment;
    this.itemPurchase = itemPurchase;

    // A negative amount stops here: no loading dialog is shown, no request is sent, and neither
    // callback ever runs.
    if (payment.getAmount() < 0) {
      Logger.e("the number you want to buy is negative!");
      return;
    }

    // Indeterminate and cancelable, with no cancel listener set, so cancelling it leaves the
    // request running.
    loadingDialog = ProgressDialog.show(context, "",
        Papaya.getString("web_loading"), true, true);

    URL url = NetUtils.createURL("json_get_credit_and_iab_list?identifier="
        + Papaya.getApplicationContext().getPackageName() + "&version="
        + SocialConfigBase.buildNumber);
    Logger.d("send request: %s", url.toString());
    UrlRequest request = new UrlRequest(url, false);
    request.setDelegate(this);
    request.start(true);
  }

  /**
   * Reports whether source appears anywhere inside the "ban" entry of the papaya.cfg asset. This is a
   * substring test, so a short source can match part of a longer entry. If the asset can't be read
   * the map stays empty and the result is false.
   */
  private boolean isBlockSource(final String source) {
    InputStream inputStream;
    Map<String, String> map = new HashMap<String, String>();
    try {
      inputStream = Papaya.getApplicationContext().getAssets()
          .open("papaya.cfg");
      FileUtils.mapFromStream(inputStream, map);
      inputStream.close();

    } catch (IOException e) {
      e.printStackTrace();
    }

    return (map.containsKey("ban") && map.get("ban").indexOf(source) != -1);
  }

  private boolean isSpreadWrong(final JSONArray ja) {
    return (ja == null || ja.length() == 0);
  }

  @Override
  public final void requestFailed(final UrlRequest request, final int errorCode) {
    // Only the loading dialog and a toast; no purchase dialog opens.
    loadingDialog.dismiss();
    ThreadUtils.showToast(Papaya.getString("toast_failpay"),
        Toast.LENGTH_LONG);
    Logger.w("connectionFailed: %d", errorCode);
  }

  @Override
  public final void requestFinished(final UrlRequest request) {
    try {
      loadingDialog.dismiss();
      AppNavigator.hideAllOverlayDialogs();
      String json = new String(request.getData());

      JSONObject jo = new JSONObject(json);
      // A negative balance from the server is clamped to 0, so -5 becomes 0.
      papayasOwned = jo.getInt("papayas") >= 0 ? jo.getInt("papayas")
          : 0;
      // getJSONArray throws when iab_list is missing, which lands in the catch below and shows no
      // dialog.
      final JSONArray iabList = jo.getJSONArray("iab_list");

      // show different dialog
      if (papayasOwned >= payment.getPapayas()) {
        RegisterDialogs.RegisterCallback listener = new RegisterDialogs.RegisterCallback() {
          @Override
          public void onRegisterFinish(final int reason) {
            // A dialog opens only when the register step reports a reason other than 5. It is
            // built on the handler thread, and itemPurchase picks which kind.
            if (reason != 5) {
              if (itemPurchase) {
                Analytics.trackEvent("Client_SDK_payment",
                    "dialog_buyitem_display", Papaya
                        .getApplicationContext()
                        .getPackageName(), 1);
                ThreadUtils
                    .runInHandlerThread(new Runnable() {
                      @Override
                      public void run() {
                        new ItemPurchaseDialog(
                            context, payment,
                            papayasOwned).show();
                      }
                    });
              } else {
                ThreadUtils
                    .runInHandlerThread(new Runnable() {
                      @Override
                      public void run() {
                        new PurchaseConfirmDialog(
                            context, payment,
                            papayasOwned).show();
                      }
                    });
              }
            }
          }
        };
        ThreadUtils.showRegister(context,
            2, false, listener);
      } else {
        Logger.w(
            "Region = %s  ",
            SocialInternalBase.getInstance().getSocialConfig()
                .getSNSRegion());
        // The charge screen is used unless the build's source appears in the ban entry. The
        // context must be an Activity here or the cast throws.
        if (SocialInternalBase.getInstance().getSocialConfig()
            .getSNSRegion() == PPYSNSRegion.CHINA
            && !isBlockSource(PapayaConfigBase.source)) {
          ThreadUtils.showCharge((Activity) context,
              payment.getName(),
              payment.getUnitPrice(),
              payment.getAmount(), papayasOwned);
        } else if (isSpreadWrong(iabList)
            || !PapayaConfigBase.source
                .equals("market")
            || !BillingProvider.getBilling()
                .billingSupported()) { // 没有IAB service
          // Reached when the offer list is empty, the source is not market, or billing is
          // unsupported. The dialog then opens without a preselected offer.
          Analytics.trackEvent("Client_SDK_payment",
              "dialog_buypapayas_No_IAB_display", Papaya
                  .getApplicationContext()
                  .getPackageName(), 1);
          ThreadUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
              new BuyPapayasDialog(context, payment,
                  papayasOwned).show();
            }
          });
        } else { // it is an android market.
          // Picks the first offer whose papayas plus the balance cover the price, or the last
          // offer if none does. For example, with a balance of 20, a price of 100 and offers of
          // 50, 80 and 200: 20 + 50 = 70 falls short, 20 + 80 = 100 covers it, so the 80 offer is
          // shown. The list's order decides which offer wins.
          for (int i = 0; i < iabList.length(); i++) {
            JSONObject jsonObject = iabList.getJSONObject(i);
            final int itemPapayas = jsonObject
                .getInt("papayas");
            final String itemName = jsonObject
                .getString("item");
            if ((jsonObject.getInt("papayas") + papayasOwned >= payment
                .getPapayas())
                || (i + 1 == iabList.length())) {
              Analytics.trackEvent("Client_SDK_payment",
                  "dialog_buypapayas_IAB_display", Papaya
                      .getApplicationContext()
                      .getPackageName(), 1);
              ThreadUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                  new BuyPapayasDialog(context,
                      payment, itemPapayas, itemName,
                      papayasOwned).show();
                }
              });
              break;
            }
          }
        }
      }
    } catch (JSONException e) {
      // Only JSON errors are caught here. The loading dialog and overlays are already closed by
      // this point, so the flow ends with nothing shown but the log entry.
      Logger.e(e, "create payment error");
    }
  }
}
