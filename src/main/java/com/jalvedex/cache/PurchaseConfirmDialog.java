/*
 * Shows a yes/no confirmation for one PPYPayment, with the item's icon, name and description above
 * the user's avatar, nickname and current balance. Confirming starts a PaymentRequest with this
 * dialog as delegate, unless a known balance is below the price, in which case the dialog just
 * closes. Server results come back to onPaymentFailed and onPaymentFinished, which hide the
 * loading state, dismiss and forward to the payment's own delegate. Declining, or pressing Back
 * while idle, reports onPaymentClosed instead. Two onClick overloads make the same decision, and
 * only the OverlayCustomDialog one records analytics.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.view.UserImageView;

public final class PurchaseConfirmDialog extends OverlayCustomDialog implements
    DialogInterface.OnClickListener, PPYPaymentDelegate {

  private PPYPayment payment;
  private LinearLayout userRow;
  private UserImageView avatarView;
  private TextView nameView, balanceView;
  /**
   * Balance given by the caller. A negative value skips the local balance check, so confirming
   * always goes to the server.
   */
  private int papayas = -1;
  private ImageView divider;

  @SuppressWarnings("deprecation")
  public PurchaseConfirmDialog(final Context context,
      final PPYPayment payment, final int papayas) {
    super(context);
    this.payment = payment;
    this.papayas = papayas;
    this.setButtonBackground("dialog_button_negative");
    LinearLayout container = new LinearLayout(context);
    container.setOrientation(LinearLayout.VERTICAL);

    // top
    LinearLayout topContainer = new LinearLayout(context);
    topContainer.setOrientation(LinearLayout.HORIZONTAL);
    container.addView(topContainer, new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    LazyImageView iconView = new LazyImageView(context);
    iconView.setScaleType(ScaleType.FIT_CENTER);
    // The icon source is picked in this order: a resource ID above 0, then a drawable, then a URL.
    // With none of these the icon view is GONE and takes no space.
    if (payment.getIconID() > 0) {
      iconView.setImageResource(payment.getIconID());
    } else if (payment.getIconDrawable() != null) {
      iconView.setImageDrawable(payment.getIconDrawable());
    } else if (payment.getIconURL() != null) {
      iconView.setImageUrl(payment.getIconURL());
    } else {
      iconView.setVisibility(View.GONE);
    }
    topContainer.addView(iconView, new LinearLayout.LayoutParams(ThreadUtils
        .rp(45), ThreadUtils.rp(45)));
    LinearLayout buyInfoContainer = new LinearLayout(context);
    buyInfoContainer.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.leftMargin = ThreadUtils.rp(5);
    topContainer.addView(buyInfoContainer, params);
    TextView itemNameView = new TextView(context);
    itemNameView.setText(payment.getName());
    itemNameView.setTextColor(Color.BLACK);
    itemNameView.setTypeface(Typeface.DEFAULT_BOLD);
    itemNameView.setTextSize(16);
    buyInfoContainer.addView(itemNameView, new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    ScrollView scrollView = new ScrollView(context);
    buyInfoContainer.addView(scrollView, new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    // The description is wrapped in a ScrollView so that long text scrolls instead of stretching
    // the dialog.
    TextView descView = new TextView(context);
    descView.setTextSize(15);
    descView.setText(payment.getDescription());
    descView.setTextColor(Color.BLACK);
    scrollView.addView(descView);

    // user info
    userRow = new LinearLayout(context);
    userRow.setOrientation(LinearLayout.HORIZONTAL);
    container.addView(userRow, new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

    LinearLayout.LayoutParams layoutParams;

    this.divider = new ImageView(context);
    params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
        ThreadUtils.rp(1));
    params.topMargin = ThreadUtils.rp(5);
    params.bottomMargin = ThreadUtils.rp(5);
    this.divider.setBackgroundResource(R.drawableID("line"));
    container.addView(this.divider, params);

    avatarView = new UserImageView(context);
    userRow.addView(avatarView, new LinearLayout.LayoutParams(
        ThreadUtils.rp(45), ThreadUtils.rp(45)));

    LinearLayout textContainer = new LinearLayout(context);
    textContainer.setOrientation(LinearLayout.VERTICAL);

    layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.FILL_PARENT);
    layoutParams.leftMargin = ThreadUtils.rp(5);

    userRow.addView(textContainer, layoutParams);
    nameView = new TextView(context);
    nameView.setTextColor(Color.parseColor("#585858"));
    nameView.setTextSize(14.0f);
    nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    textParams.weight = 1;
    textContainer.addView(nameView, textParams);

    balanceView = new TextView(context);
    balanceView.setTextColor(Color.parseColor("#585858"));
    balanceView.setTextSize(14.0f);
    textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    textParams.weight = 1;
    textContainer.addView(balanceView, textParams);
    this.setView(container);
    this.setIcon(R.drawableID("papaya"));
    this.setTitle(StringUtils.format(Papaya.getString("purchase_title1"),
        payment.getName())
        + StringUtils.format(Papaya.getString("purchase_title2"),
            payment.getPapayas()));
    // The negative slot carries the yes label and is the one that confirms; the positive slot
    // carries no and declines. Both onClick forms and onKeyDown follow this mapping.
    this.setButton(DialogInterface.BUTTON_NEGATIVE, Papaya
        .getString("base_yes"), this);

    this.setButton(DialogInterface.BUTTON_POSITIVE, Papaya
        .getString("base_no"), this);

    this.userRow.setVisibility(View.GONE);
    this.divider.setVisibility(View.VISIBLE);
    this.userRow.setVisibility(View.VISIBLE);
    avatarView.setImageUrl(StringUtils
        .format("getavatarhead?uid=%d", PapayaConnection
            .getInstance().getUID()));
    nameView.setText(PapayaConnection.getInstance().getNickname());
    // The balance is formatted into the text_current_balance string using the raw papayas value
    // passed to the constructor.
    balanceView.setText(StringUtils.format(Papaya
        .getString("text_current_balance"), papayas));
  }

  /**
   * Dismisses, then reports onPaymentClosed to the payment's delegate if one is set. Every path
   * that ends without a server result uses this.
   */
  private void hideCallDelegate() {
    dismiss();
    PPYPaymentDelegate paymentDelegate = payment.getDelegate();
    if (paymentDelegate != null) {
      paymentDelegate.onPaymentClosed(payment);
    }
  }

  protected final int getPreferredVisibility() {
    return 0;
  }

  /*
   * (non-Javadoc)
   * @see
   * android.content.DialogInterface.OnClickListener#onClick(android.content
   * .DialogInterface, int)
   */
  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // Confirming with a known balance (0 or more) below the price just closes and reports
    // onPaymentClosed; no failure is sent. Otherwise the request's answer returns to this dialog's
    // payment callbacks.
    if (which == DialogInterface.BUTTON_NEGATIVE) {
      if (papayas >= 0 && papayas < payment.getPapayas()) {
        hideCallDelegate();
      } else {
        showLoading();
        new PaymentRequest(payment, this).start(true);
      }
    } else if (which == DialogInterface.BUTTON_POSITIVE) {
      hideCallDelegate();
    }
  }

  /**
   * Makes the same decision as the DialogInterface form and adds analytics events for confirm and
   * decline. A call that passes this dialog, as onKeyDown does, binds to this overload at compile
   * time.
   */
  public final void onClick(final OverlayCustomDialog dialog, final int which) {
    if (which == DialogInterface.BUTTON_NEGATIVE) {
      if (papayas >= 0 && papayas < payment.getPapayas()) {
        hideCallDelegate();
      } else {
        showLoading();
        Analytics.trackEvent("Client_SDK_payment",
            "dialog_buyitem_click_yes", Papaya.getApplicationContext()
                .getPackageName(), 1);
        new PaymentRequest(payment, this).start(true);
      }
    } else if (which == DialogInterface.BUTTON_POSITIVE) {
      hideCallDelegate();
      Analytics.trackEvent("Client_SDK_payment",
          "dialog_buyitem_click_no", Papaya.getApplicationContext()
              .getPackageName(), 1);
    }
  }

  @Override
  public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // While a request is in flight, Back falls through to the default handling. Otherwise it acts
    // as a decline: hideCallDelegate dismisses and reports the close, the decline event is
    // tracked, and returning true consumes the key.
    if (keyCode == KeyEvent.KEYCODE_BACK && !isLoading()) {
      onClick(this, DialogInterface.BUTTON_POSITIVE);
      dismiss();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public final void onPaymentFailed(final PPYPayment payment,
      final int errcode, final String errmsg) {
    // Clears the loading state that onClick set, then dismisses and forwards the server's code and
    // message unchanged.
    hideLoading();
    dismiss();

    PPYPaymentDelegate paymentDelegate = payment.getDelegate();
    if (paymentDelegate != null) {
      paymentDelegate.onPaymentFailed(payment, errcode, errmsg);
    }

    Logger.w("onPaymentFailed: %d, %s", errcode, errmsg);
  }

  @Override
  public final void onPaymentFinished(final PPYPayment payment) {
    // Same order as the failure path, so the loading state is gone before the payment's delegate
    // hears of the success.
    hideLoading();
    dismiss();

    PPYPaymentDelegate paymentDelegate = payment.getDelegate();
    if (paymentDelegate != null) {
      paymentDelegate.onPaymentFinished(payment);
    }
  }

  /**
   * PaymentRequest does not call this; a close goes out through hideCallDelegate.
   */
  @Override
  public final void onPaymentClosed(final PPYPayment payment) {
    // deliberately left blank
  }
}
