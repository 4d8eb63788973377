/*
 * Sets up the parameters for the SingleUse pipeline on top of UrlBuilder, with signing by the
 * given access key and secret. setMandatoryParameters sets the four fields every request needs,
 * and validateParameters rejects any parameter map that has no transactionAmount.
 */
package com.jalvedex.cache;

import java.util.Map;

public final class SingleUseUrlBuilder extends UrlBuilder {
   public SingleUseUrlBuilder(String accessKeyId, String secretKey) {
      super("SingleUse", accessKeyId, secretKey);
   }

   public final void setMandatoryParameters(String callerReference, String returnUrl, String transactionAmount) {
      this.addParameter("callerReference", callerReference);
      this.addParameter("returnURL", returnUrl);
      this.addParameter("transactionAmount", transactionAmount);
      // Always allows the same three payment methods, and the caller cannot choose them.
      this.addParameter("paymentMethod", "ABT,ACH,CC");
   }

   @Override
   protected final void validateParameters(Map<String, String> params) {
      // Only checks that the key is present, so an empty or non-numeric amount still passes.
      if (!params.containsKey("transactionAmount")) {
         throw new RuntimeException("transactionAmount is missing in parameters.");
      }
   }
}
