package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for PayPal's mobile payments library (MEP), which can't be had here: only the members
 * the app calls. Payments made through it end unpaid, see PayPalActivity.
 */
public class PayPal {
    /** server: the PayPal environment the app id belongs to. */
    public static PayPal initWithAppID(Context context, String appId, int server) {
        return new PayPal();
    }

    /** The stand-in's payments ask for no shipping address. */
    public void setShippingEnabled(boolean shippingEnabled) {
    }

    /** buttonText: the button's label kind; textSize: its size class. */
    public CheckoutButton getPaymentButton(int buttonText, Activity activity, int textSize) {
        return new CheckoutButton(activity);
    }
}
