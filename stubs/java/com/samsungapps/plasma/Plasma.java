package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for Samsung Apps' in-app purchase library, which can't be had here. A purchase request
 * is answered on the main thread, as the store's purchase screen would answer it: the transaction
 * is initialised, then it ends canceled by the user (unpaid) unless a test calls setPaid(true),
 * after which it ends paid.
 */
public class Plasma {
    private static boolean paid;

    private final String itemGroupId;
    private final Handler handler;
    private PlasmaListener listener;

    public Plasma(String itemGroupId, Activity activity) {
        this.itemGroupId = itemGroupId;
        handler = new Handler(activity.getMainLooper());
    }

    public static void setPaid(boolean paid) {
        Plasma.paid = paid;
    }

    public void setPlasmaListener(PlasmaListener listener) {
        this.listener = listener;
    }

    public void requestPurchaseItem(final int transactionId, final String itemId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseItemInitialized(transactionId, 0,
                        new PurchaseTicket(itemGroupId + "/" + itemId + "/" + transactionId));
                // 0: paid, 100: canceled by the user
                listener.onPurchaseItemFinished(transactionId, paid ? 0 : 100,
                        new PurchasedItemInformation(itemId));
            }
        });
    }
}
