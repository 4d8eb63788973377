package com.jalvedex.cache;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.view.OverlayCustomDialog;

/**
 * Dialog shown when the balance is short of the price. With a market item (itemName) POSITIVE buys
 * that item through in-app billing, which then carries the payment on; without one POSITIVE opens
 * the page to get more papayas. NEGATIVE closes.
 */
public final class BuyPapayasDialog extends OverlayCustomDialog implements
    DialogInterface.OnClickListener {

  private Context context;
  private PPYPayment payment;
  private String itemName;

  public BuyPapayasDialog(final Context context, final PPYPayment payment,
      final int papayas) {
    this(context, payment, 0, null, papayas);
  }

  public BuyPapayasDialog(final Context context, final PPYPayment payment,
      final int itemPapayas, final String itemName, final int papayas) {
    super(context);
    this.context = context;
    this.payment = payment;
    this.itemName = itemName;

    TextView messageView = new TextView(context);
    messageView.setTextColor(Color.BLACK);
    int missing = payment.getPapayas() - papayas;
    if (itemName != null) {
      messageView.setText(StringUtils.format(Papaya.getString("payment_buy_papayas1"), missing)
          + StringUtils.format(Papaya.getString("payment_buy_papayas1_2"), itemPapayas));
    } else {
      messageView.setText(StringUtils.format(Papaya.getString("payment_buy_papayas2"), missing));
    }
    this.setView(messageView);
    this.setIcon(R.drawableID("papaya"));
    this.setTitle(StringUtils.format(Papaya.getString("purchase_title1"),
        payment.getName())
        + StringUtils.format(Papaya.getString("purchase_title2"),
            payment.getPapayas()));
    this.setButton(DialogInterface.BUTTON_POSITIVE, Papaya.getString(itemName != null
        ? "button_purchase" : "button_more"), this);
    this.setButton(DialogInterface.BUTTON_NEGATIVE, Papaya.getString("close"), this);
    // back or a touch outside closes, as NEGATIVE does
    this.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(final DialogInterface dialog) {
        hideCallDelegate();
      }
    });
  }

  private void hideCallDelegate() {
    dismiss();
    PPYPaymentDelegate paymentDelegate = payment.getDelegate();
    if (paymentDelegate != null) {
      paymentDelegate.onPaymentClosed(payment);
    }
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    if (which == DialogInterface.BUTTON_POSITIVE && itemName != null) {
      // the billing ends the payment once the market and the server answered
      dismiss();
      BillingProvider.getBilling().purchase(context, null, itemName);
    } else if (which == DialogInterface.BUTTON_POSITIVE) {
      hideCallDelegate();
      if (SocialInternalBase.getInstance().getSocialConfig()
          .getSNSRegion() == PPYSNSRegion.CHINA) {
        AppNavigator.openPRIALink(null, "static_getpapayasv2");
      } else {
        AppNavigator.openPRIALink(null, "static_getpapayas?papayas");
      }
    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
      hideCallDelegate();
    }
  }
}
