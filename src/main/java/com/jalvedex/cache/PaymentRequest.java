/*
 * Sends one papaya purchase to the server and turns the reply into a PPYPaymentDelegate callback.
 * The constructor encrypts a JSON query into the request URL, and the caller then starts the
 * request. requestFinished or requestFailed reports the outcome to the delegate chosen at
 * construction.
 */
package com.jalvedex.cache;

import android.net.Uri;

import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;

import org.json.JSONObject;

public final class PaymentRequest extends UrlRequest implements MainThreadListener,
    UrlRequest.RequestDelegate {

  private PPYPayment payment;
  private PPYPaymentDelegate delegate;
  private long startTime = System.currentTimeMillis();

  public PaymentRequest(final PPYPayment payment,
      final PPYPaymentDelegate delegate) {

    this.payment = payment;
    this.delegate = delegate;
    // A null delegate falls back to the payment's own delegate; if that is also null, every result
    // is dropped.
    if (this.delegate == null) {
      this.delegate = payment.getDelegate();
    }

    this.setCacheable(false);
    this.setDispatchable(true);
    this.setRequireSid(true);
    this.setDelegate(this);

    StringBuilder sb = new StringBuilder("json_iap?x=");
    JSONObject query = new JSONObject();
    try {
      query.put("name", this.payment.getName());
      query.put("desc", this.payment.getDescription());
      query.put("ppys", this.payment.getPapayas());
      if (this.payment.getPayload() != null) {
        query.put("payload", this.payment.getPayload().toString());
      }
      // Seconds since the epoch, truncated to an int.
      query.put("secret", (int) (System.currentTimeMillis() / 1000.0));
    } catch (Exception e) {
      Logger
          .e("Failed to construct payment request: " + e);
    }

    sb.append(Uri.encode(NetUtils.encrypt(query.toString())));
    this.url = NetUtils.createURL(sb.toString());

    // Reset here so that the expiry window starts once the URL has been built.
    startTime = System.currentTimeMillis();
  }

  public final boolean isExpired() {
    // True once more than 15000 ms (15 s) have passed since construction.
    return (System.currentTimeMillis() - startTime > 15000);
  }

  @Override
  public final void requestFailed(final UrlRequest request, final int errorCode) {
    if (delegate != null) {
      // A transport failure always reports code 0; the request's errorCode is not passed on.
      delegate.onPaymentFailed(payment, 0, "Failed to finish payment");
    }
  }

  @Override
  public final void requestFinished(final UrlRequest request) {
    if (delegate != null) {
      try {
        JSONObject reply = NetUtils.parseJsonObject(NetUtils
            .decrypt(StringUtils.utf8String(request.getData(), null)));

        // Only a positive status counts as success. A missing status reads as 0 and is reported as
        // a failure, with the server's error text or a default message.
        int status = reply.optInt("status", 0);
        if (status > 0) {
          payment.setTransactionID(reply.optString("tid", null));
          payment.setReceipt(reply.optString("receipt", null));
          delegate.onPaymentFinished(payment);
        } else {
          delegate.onPaymentFailed(payment, status, reply.optString("error",
              "Invalid server response"));
        }

      } catch (Exception e) {
        Logger.w(e, "Failed to process");
        // Decryption, parsing and delegate errors all end here as failure code 0 with the
        // exception text.
        delegate.onPaymentFailed(payment, 0, "Internal error: " + e);
      }
    }
  }
}
