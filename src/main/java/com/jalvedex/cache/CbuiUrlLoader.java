/*
 * Builds a signed single-use payment URL in two stages. The constructor starts a request for a
 * caller reference, sending the configured price and papayas as query data, and registers itself
 * as that request's delegate. When the reply arrives, requestFinished saves the reference to the
 * shared config, fills in the builder's parameters and signs the URL. Callers must wait until
 * isInitFinish() returns true before reading getUrl(), which returns null until then. A failed
 * request is retried after a delay until the retry limit is reached.
 */
package com.jalvedex.cache;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.SignatureException;
import java.util.HashMap;

public final class CbuiUrlLoader implements UrlRequest.RequestDelegate {
   /**
    * Set only after a URL is generated without error, so it stays false if signing fails.
    */
   private boolean initFinish = false;
   private String url;
   private SingleUseUrlBuilder singleUseUrlBuilder;
   private UrlRequest urlRequest;
   /**
    * Never reset, so the retry limit applies across the whole life of the loader, not to each
    * failure.
    */
   private int retryCount = 0;

   public CbuiUrlLoader() {
      String accessKeyId = AmazonPaymentConfig.accessKeyId;
      String secretKey = AmazonPaymentConfig.secretKey;
      this.singleUseUrlBuilder = new SingleUseUrlBuilder(accessKeyId, secretKey);
      HashMap<String, Object> data = new HashMap<>();
      data.put("price", AmazonPaymentConfig.price);
      data.put("papayas", AmazonPaymentConfig.papayas);
      String url = NetUtils.compositeUrl(AmazonPaymentConfig.createCallReferenceUrl, data);
      this.urlRequest = new UrlRequest(NetUtils.createURL(url), false);
      this.urlRequest.setDelegate(this);
      // Returns before the reply arrives, so the constructor leaves the URL unset.
      this.urlRequest.start(true);
   }

   public final String getUrl() {
      return this.url;
   }

   public final boolean isInitFinish() {
      return this.initFinish;
   }

   @Override
   public final void requestFailed(UrlRequest request, int errorCode) {
      Logger.w("failed to get dada");
      // retry the caller reference request up to five times, two seconds apart
      ThreadUtils.postDelayed(new Runnable() {
         @Override
         public final void run() {
            // Each failed attempt schedules its own delayed check, so attempts 0 to 4 each start
            // one more request and the sixth failure only logs.
            if (CbuiUrlLoader.this.retryCount < 5) {
               CbuiUrlLoader.this.urlRequest.start(true);
               CbuiUrlLoader.this.retryCount = CbuiUrlLoader.this.retryCount + 1;
            } else {
               Logger.w("Get  CallerRefrence Error!!!");
            }
         }
      }, 2000L);
   }

   @Override
   public final void requestFinished(UrlRequest request) {
      Logger.i("sssssssssssss %s", StringUtils.utf8String(request.getData(), null));
      // Stored in shared static config, so a later loader overwrites the reference this one used.
      AmazonPaymentConfig.callerReference = StringUtils.utf8String(request.getData(), null);
      // The price fills the transactionAmount slot, so it must hold a value that passes
      // validateParameters.
      this.singleUseUrlBuilder.setMandatoryParameters(AmazonPaymentConfig.callerReference, AmazonPaymentConfig.callbackUrl, AmazonPaymentConfig.price);
      this.singleUseUrlBuilder.addParameter("currencyCode", "USD");
      this.singleUseUrlBuilder.addParameter("paymentReason", "get papayas");

      try {
         this.url = this.singleUseUrlBuilder.getUrl();
         this.initFinish = true;
         Logger.d("Sample CBUI url for SingleUse pipeline : %s" + this.singleUseUrlBuilder.getUrl());
      } catch (MalformedURLException e) {
         Logger.e("error in generate url");
         e.printStackTrace();
      } catch (SignatureException e) {
         Logger.e("error in generate url");
         e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
         Logger.e("error in generate url");
         e.printStackTrace();
      }
   }

   public final void setInitFinish(boolean initFinish) {
      this.initFinish = initFinish;
   }
}
