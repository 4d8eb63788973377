package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the PayPal library's payment screen, which can't be had here. It ends at once:
 * unpaid (RESULT_CANCELED) unless a test called setPaid(true), then paid (RESULT_OK) with a
 * transaction id in "com.paypal.android.TRANSACTION_ID".
 */
public class PayPalActivity extends Activity {
    private static boolean paid;
    private static int transactions;

    public static void setPaid(boolean paid) {
        PayPalActivity.paid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object payment = getIntent().getSerializableExtra("com.paypal.android.PAYPAL_PAYMENT");
        if (paid && payment != null) {
            setResult(RESULT_OK, new Intent().putExtra("com.paypal.android.TRANSACTION_ID",
                    "PAYPAL-" + (++transactions)));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
