package com.wildtangent.igp;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the in-game purchase service of the WildTangent games app (bound with
 * "com.wildtangent.igp.InGamePurchaseService.BIND"), which can't be had here. It answers the
 * service's messages on the main thread: a purchase request (1) or a reconnected game's grant
 * request (5) ends canceled (3), the player not paying, unless a test calls setPaid(true); then it
 * is confirmed (2) with the item's data. It signs nothing, having no key.
 */
public class InGamePurchaseService extends Handler {
    private static boolean paid;

    private final Messenger messenger = new Messenger(this);
    private int nextTransactionId = 1;

    public InGamePurchaseService() {
        super(Looper.getMainLooper());
    }

    public static void setPaid(boolean paid) {
        InGamePurchaseService.paid = paid;
    }

    /** What a game binding the service gets. */
    public IBinder getBinder() {
        return messenger.getBinder();
    }

    @Override
    public void handleMessage(Message request) {
        if (request.what != 1 && request.what != 5) {
            return; // the game's answer to a confirmation: 4 redeemed, 6 failed
        }
        Bundle data = request.getData();
        Message answer = Message.obtain(null, paid ? 2 : 3);
        answer.replyTo = messenger;
        try {
            if (paid) {
                answer.getData().putString("com.wildtangent.igp.item_data", new JSONObject()
                        .put("ItemName", data.getString("com.wildtangent.igp.i"))
                        .put("GameName", data.getString("com.wildtangent.igp.gn"))
                        .put("Nonce", data.getLong("com.wildtangent.igp.nonce")).toString());
                answer.getData().putString("com.wildtangent.igp..transaction_id",
                        String.valueOf(nextTransactionId++));
            }
            request.replyTo.send(answer);
        } catch (JSONException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
