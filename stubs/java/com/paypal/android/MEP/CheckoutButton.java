package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

/**
 * Stand-in for the PayPal library's checkout button, which can't be had here: a plain button
 * labelled "PayPal".
 */
public class CheckoutButton extends Button {
    public CheckoutButton(Context context) {
        super(context);
        setText("PayPal");
    }
}
