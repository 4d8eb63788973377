package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the market app's in-app billing service (the binder behind
 * "com.android.vending.billing.MarketBillingService.BIND"), which can't be had here. It answers
 * the requests that BillingService sends and sends the market's broadcasts back to the app.
 * Billing is supported; every purchase ends unpaid (the user cancels on the buy page) unless a
 * test calls setPaid(true), after which purchases are made and their signed data is sent. The
 * "signature" is the Base64 SHA-256 of the data, as the stand-in has no market key.
 */
public class MarketBillingService extends com.jalvedex.cache.MarketBillingService.Stub {
    private static boolean paid;

    private final Context context;
    private long nextRequestId = 1;
    /** notification id -> product id, until the app confirms it */
    private final HashMap<String, String> notifications = new HashMap<String, String>();

    public MarketBillingService(Context context) {
        this.context = context;
    }

    public static void setPaid(boolean paid) {
        MarketBillingService.paid = paid;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String kind = request.getString("BILLING_REQUEST");
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        if ("CHECK_BILLING_SUPPORTED".equals(kind)) {
            return response;
        }
        long requestId = nextRequestId++;
        response.putLong("REQUEST_ID", requestId);
        if ("REQUEST_PURCHASE".equals(kind)) {
            String productId = request.getString("ITEM_ID");
            // The response codes are broadcast at once, without PURCHASE_INTENT being started; the
            // market sends them only after the user goes through that buy page.
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0,
                    new Intent("com.android.vending.billing.BUY").putExtra("ITEM_ID", productId),
                    PendingIntent.FLAG_IMMUTABLE));
            // what the buy page ends with
            send(new Intent("com.android.vending.billing.RESPONSE_CODE")
                    .putExtra("request_id", requestId).putExtra("response_code", paid ? 0 : 1));
            if (paid) {
                String notificationId = "notification-" + requestId;
                notifications.put(notificationId, productId);
                send(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                        .putExtra("notification_id", notificationId));
            }
        } else if ("GET_PURCHASE_INFORMATION".equals(kind)) {
            sendPurchaseState(request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"));
        } else if ("CONFIRM_NOTIFICATIONS".equals(kind)) {
            for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
                notifications.remove(notificationId);
            }
        } else if ("RESTORE_TRANSACTIONS".equals(kind)) {
            // Only unconfirmed purchases are restored here; the market restores every managed
            // purchase, confirmed or not.
            sendPurchaseState(request.getLong("NONCE"),
                    notifications.keySet().toArray(new String[notifications.size()]));
        }
        return response;
    }

    private void sendPurchaseState(long nonce, String[] notificationIds) {
        try {
            JSONArray orders = new JSONArray();
            for (String notificationId : notificationIds) {
                String productId = notifications.get(notificationId);
                if (productId != null) {
                    orders.put(new JSONObject().put("notificationId", notificationId)
                            .put("orderId", "order-" + notificationId)
                            .put("packageName", context.getPackageName())
                            .put("productId", productId)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0));
                }
            }
            String data = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
            String signature = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")), Base64.NO_WRAP);
            send(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                    .putExtra("inapp_signed_data", data).putExtra("inapp_signature", signature));
        } catch (JSONException | java.io.IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
