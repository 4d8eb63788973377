package com.paypal.android.MEP;

import java.io.Serializable;

/**
 * Stand-in for the PayPal library's description of one payment, which can't be had here; it
 * travels to PayPalActivity in an intent extra.
 */
public class PayPalPayment implements Serializable {
    private static final long serialVersionUID = 1L;

    private float amount;
    private String currency;
    private String recipient;
    private String itemDescription;
    private String merchantName;

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }
}
