package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for Tapjoy's ad service (com.tapjoy.TapjoyConnect), which can't be had here: it shows
 * no offer wall and no video and reaches no server. It holds the user's points balance, which
 * starts at 0 and which only a test's own call to creditTapPoints raises; the notifiers are
 * answered at once, on the calling thread.
 */
public class TapjoyConnect {
    private static final String CURRENCY = "points";
    private static TapjoyConnect instance;

    private final String userId = UUID.randomUUID().toString();
    private int balance;
    private TapjoyEarnedPointsNotifier earnedPointsNotifier;

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        if (instance == null) {
            instance = new TapjoyConnect();
        }
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public String getUserID() {
        return userId;
    }

    public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
        earnedPointsNotifier = notifier;
    }

    public void initVideoAd(TapjoyVideoNotifier notifier) {
    }

    /** The offer wall: here only a line in the log. */
    public void showOffers() {
        Log.i("TapjoyConnect", "showOffers");
    }

    public synchronized void getTapPoints(TapjoyNotifier notifier) {
        notifier.getUpdatePoints(CURRENCY, balance);
    }

    public synchronized void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
        if (amount > balance) {
            notifier.getSpendPointsResponseFailed("balance too low");
            return;
        }
        balance -= amount;
        notifier.getSpendPointsResponse(CURRENCY, balance);
    }

    /** Credits points to the user, as an offer completed on the wall would; only tests call it. */
    public synchronized void creditTapPoints(int amount) {
        balance += amount;
        if (earnedPointsNotifier != null) {
            earnedPointsNotifier.earnedTapPoints(amount);
        }
    }
}
