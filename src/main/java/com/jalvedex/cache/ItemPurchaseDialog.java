/*
 * Shows a purchase prompt for one PPYPayment. The top block holds the item's icon, name and
 * description, and the row below holds the signed-in user's avatar, nickname and papaya balance,
 * with Close, More Papayas and Purchase buttons. The balance passed in decides whether Purchase is
 * refused on the spot or sent to the server as a PaymentRequest. This dialog is that request's
 * delegate; on success or failure it dismisses itself and forwards the result to the payment's own
 * delegate. Close and More Papayas tell that delegate the payment was closed instead.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.view.UserImageView;

public final class ItemPurchaseDialog extends OverlayCustomDialog implements
    DialogInterface.OnClickListener, PPYPaymentDelegate {

  private PPYPayment payment;
  private LinearLayout userRow;
  private UserImageView avatarView;
  private TextView nameView, balanceView;
  /**
   * Balance the caller reports for the user, and -1 until the constructor sets it. A negative
   * value skips the local balance check in onClick, so Purchase goes straight to the server.
   */
  private int papayas = -1;
  private ImageView divider;

  /**
   * Builds the whole view tree and fills the user row right away, so the dialog is ready for
   * show() once this returns. papayas is both the balance displayed and the figure compared
   * against the item's price.
   */
  public ItemPurchaseDialog(final Context context,
      final PPYPayment payment, final int papayas) {
    super(context);
    this.payment = payment;
    this.papayas = papayas;

    LinearLayout container = new LinearLayout(context);
    container.setOrientation(LinearLayout.VERTICAL);

    // top
    LinearLayout topContainer = new LinearLayout(context);
    topContainer.setOrientation(LinearLayout.HORIZONTAL);
    container.addView(topContainer, new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    LazyImageView iconView = new LazyImageView(context);
    iconView.setScaleType(ScaleType.FIT_CENTER);
    // The icon source is picked in a fixed order: a resource ID above 0, then a drawable, then a
    // URL. With none of these the icon view is GONE, so it takes no space and the text starts at
    // the left edge.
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
    itemNameView.setTextColor(Color.parseColor("#eca337"));
    itemNameView.setTypeface(Typeface.DEFAULT_BOLD);
    itemNameView.setTextSize(16);
    buyInfoContainer.addView(itemNameView, new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    // The description sits in a ScrollView so that long text scrolls inside the top block and the
    // layout keeps its size.
    ScrollView scrollView = new ScrollView(context);
    buyInfoContainer.addView(scrollView, new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    TextView descView = new TextView(context);
    descView.setText(payment.getDescription());
    descView.setTextColor(Color.DKGRAY);
    scrollView.addView(descView);

    // user info
    this.divider = new ImageView(context);

    params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
        ThreadUtils.rp(1));
    params.topMargin = ThreadUtils.rp(2);
    params.bottomMargin = ThreadUtils.rp(5);
    this.divider.setBackgroundResource(R.drawableID("line"));
    container.addView(this.divider, params);

    userRow = new LinearLayout(context);
    userRow.setOrientation(LinearLayout.HORIZONTAL);
    container.addView(userRow, new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

    LinearLayout.LayoutParams layoutParams;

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
    nameView.setTextColor(Color.BLACK);
    nameView.setTypeface(Typeface.DEFAULT_BOLD);
    nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params2.weight = 1;
    textContainer.addView(nameView, params2);

    balanceView = new TextView(context);
    balanceView.setTextColor(Color.BLACK);
    params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    params2.weight = 1;
    textContainer.addView(balanceView, params2);
    this.setView(container);
    this.setIcon(R.drawableID("papaya"));
    // The title is two format strings joined together: the first is filled with the item name and
    // the second with its price in papayas.
    this.setTitle(StringUtils.format(Papaya.getString("purchase_title1"),
        payment.getName())
        + StringUtils.format(Papaya.getString("purchase_title2"),
            payment.getPapayas()));
    this.setButton(DialogInterface.BUTTON_NEGATIVE, Papaya.getString("close"),
        this);

    this.setButton(
        DialogInterface.BUTTON_NEUTRAL,
        ThreadUtils.prefixWithDrawable(
            Papaya.getDrawable("morepapayas"),
            " " + Papaya.getString("button_more"), ThreadUtils.rp(16),
            ThreadUtils.rp(16)), this);
    this.setButton(DialogInterface.BUTTON_POSITIVE,
        ThreadUtils.prefixWithDrawable(Papaya.getDrawable("purchase"),
            " " + Papaya.getString("button_purchase"), ThreadUtils.rp(16),
            ThreadUtils.rp(16)), this);
    this.divider.setVisibility(View.GONE);
    this.userRow.setVisibility(View.GONE);
    this.divider.setVisibility(View.VISIBLE);
    this.userRow.setVisibility(View.VISIBLE);
    // The avatar URL carries the current connection's UID, so a UID of 42 gives
    // getavatarhead?uid=42.
    avatarView.setImageUrl(StringUtils
        .format("getavatarhead?uid=%d", PapayaConnection
            .getInstance().getUID()));
    nameView.setText(PapayaConnection.getInstance().getNickname());
    balanceView.setText(this.papayas + " "
        + Papaya.getString("text_papayas_left"));
    // Warns as soon as the dialog opens when the balance is below the price; for example, 30
    // papayas against a 50-papaya item shows the tip. Purchase stays enabled, and onClick repeats
    // the check.
    if (this.papayas < payment.getPapayas()) {
      showMorePapayasTips();
    }
  }

  /**
   * Dismisses, then reports onPaymentClosed to the payment's delegate if one is set. Close and
   * More Papayas use this because they end the flow without a purchase result.
   */
  private void hideCallDelegate() {
    dismiss();
    PPYPaymentDelegate paymentDelegate = payment.getDelegate();
    if (paymentDelegate != null) {
      paymentDelegate.onPaymentClosed(payment);
    }
  }

  private void showMorePapayasTips() {
    ThreadUtils.showToast(Papaya.getString("tip_get_more_papayas"),
        Toast.LENGTH_SHORT);
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // With a known balance (0 or more) below the price, the dialog stays open, shows the tip and
    // reports failure code -1 to the payment's delegate. Otherwise it shows the loading state and
    // starts a PaymentRequest with this dialog as delegate, so the server's answer comes back
    // through onPaymentFailed or onPaymentFinished below.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      if (papayas >= 0 && papayas < payment.getPapayas()) {
        showMorePapayasTips();
        PPYPaymentDelegate paymentDelegate = payment.getDelegate();
        if (paymentDelegate != null) {
          paymentDelegate.onPaymentFailed(payment, -1, "Not enough papayas!");
        }
      } else {
        showLoading();
        Analytics
            .trackEvent("Client_SDK_payment",
                "dialog_buyitem_click_yes", Papaya
                    .getApplicationContext().getPackageName(), 1);
        new PaymentRequest(payment, this).start(true);
      }
    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
      // Closes first and then posts the navigation, so the link opens after this click handler has
      // returned. The China region is sent to its own page.
      hideCallDelegate();
      ThreadUtils.post(new Runnable() {
        @Override
        public void run() {
          if (SocialInternalBase.getInstance().getSocialConfig()
              .getSNSRegion() == PPYSNSRegion.CHINA) {
            AppNavigator.openPRIALink(null, "static_getpapayasv2");
          } else {
            AppNavigator.openPRIALink(null, "static_getpapayas?papayas");
          }
        }
      });
    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
      hideCallDelegate();
      Analytics.trackEvent("Client_SDK_payment",
          "dialog_buyitem_click_no", Papaya.getApplicationContext()
              .getPackageName(), 1);
    }
  }

  @Override
  public final void onPaymentFailed(final PPYPayment payment,
      final int errcode, final String errmsg) {
    // Reached from the PaymentRequest started in onClick. It dismisses, then passes the same code
    // and message on to the payment's delegate and logs them.
    dismiss();

    PPYPaymentDelegate paymentDelegate = payment.getDelegate();
    if (paymentDelegate != null) {
      paymentDelegate.onPaymentFailed(payment, errcode, errmsg);
    }

    Logger.w("onPaymentFailed: %d, %s", errcode, errmsg);
  }

  @Override
  public final void onPaymentFinished(final PPYPayment payment) {
    // Success path from the same request: dismiss, then hand the payment on to the payment's
    // delegate. By this point PaymentRequest has stored the transaction ID and receipt on the
    // payment.
    dismiss();

    PPYPaymentDelegate paymentDelegate = payment.getDelegate();
    if (paymentDelegate != null) {
      paymentDelegate.onPaymentFinished(payment);
    }
  }

  /**
   * PaymentRequest does not call this; a close is reported through hideCallDelegate instead.
   */
  @Override
  public final void onPaymentClosed(final PPYPayment payment) {
    // deliberately left blank
  }

}
