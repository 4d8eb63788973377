package com.jalvedex.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the market's billing broadcasts to BillingService: a notification asks for the purchase
 * information behind it; response codes and changed purchase states are handled as they come.
 */
public class BillingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(intent.getAction())) {
            // A notification carries only its id. It becomes the request that fetches the purchase
            // information behind it.
            intent = new Intent("com.example.dungeons.GET_PURCHASE_INFORMATION")
                    .putExtra("notification_id", intent.getStringExtra("notification_id"));
        }
        // The service's requests and tables are shared, so one built on this context serves.
        new BillingService(context).handleCommand(intent, -1);
    }
}
