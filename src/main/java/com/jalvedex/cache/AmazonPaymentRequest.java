/*
 * Mutable holder for the four values of a payment request: sender token, caller reference, amount
 * and currency code. It adds them to a UrlRequest, and each field is only read and written through
 * its getter and setter.
 */
package com.jalvedex.cache;

public final class AmazonPaymentRequest extends UrlRequest {
   private String senderTokenId;
   private String callerReference;
   /**
    * Kept as text, not a number, so any format or validation of the amount is left to whoever
    * reads it.
    */
   private String transactionAmount;
   private String currencyCode;

   public final String getCallerReference() {
      return this.callerReference;
   }

   public final String getCurrencyCode() {
      return this.currencyCode;
   }

   public final String getSenderTokenId() {
      return this.senderTokenId;
   }

   public final String getTransactionAmount() {
      return this.transactionAmount;
   }

   public final void setCallerReference(String callerReference) {
      this.callerReference = callerReference;
   }

   public final void setCurrencyCode(String currencyCode) {
      this.currencyCode = currencyCode;
   }

   public final void setSenderTokenId(String senderTokenId) {
      this.senderTokenId = senderTokenId;
   }

   public final void setTransactionAmount(String transactionAmount) {
      this.transactionAmount = transactionAmount;
   }
}
