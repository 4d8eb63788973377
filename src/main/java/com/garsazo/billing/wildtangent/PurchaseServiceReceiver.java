package com.garsazo.billing.wildtangent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Helper class to receive IGP related callbacks
 */
public class PurchaseServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "PurchaseServiceReceiver";

    /**
     * Both checks must pass. The game check reads the extras, and && skips it unless the action
     * already matched.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Restart the purchase service when a rebind is requested for this game
        if(isBroadcastReconnectionRequest(intent) && isBroadcastForThisGame(intent)) {
            // The item name comes from the broadcast and is passed on unchanged; it is null when
            // the extra is absent.
            String itemName = intent.getStringExtra(WtConstants.ITEM_NAME_PARAM);
            PurchaseServiceClient.startService(context, itemName);
        }
    }

    /**
     * Is this broadcast reconnection request ?
     * @param intent intent to analyze
     * @return true if this is reconnection request, false otherwise
     */
    private boolean isBroadcastReconnectionRequest(Intent intent) {
        // Analyze intent
        String action = intent.getAction();
        if (WtConstants.RECONNECT_INTENT.equals(action)) {
            return true;
        }
        return false;
    }

    /**
     * Is this broadcast for this game ?
     * @param intent intent to analyze
     * @return true if intent is for this game, false otherwise
     */
    private boolean isBroadcastForThisGame(Intent intent) {
        Bundle newIntentExtras = intent.getExtras();
        String partner_name = newIntentExtras.getString(WtConstants.PARTNER_NAME_PARAM);
        String game_name = newIntentExtras.getString(WtConstants.GAME_NAME_PARAM);
        // The match ignores case. A missing partner or game extra arrives as null, which
        // equalsIgnoreCase treats as a mismatch.
        boolean result = GameSettings.getPartnerName().equalsIgnoreCase(partner_name) &&
                GameSettings.getGameName().equalsIgnoreCase(game_name);
        if(!result) {
            Log.d(TAG, "Ignoring rebind request, not for us [partner=" + partner_name
                    + ",game=" + game_name + "]");
        }
        return result;
    }
}
