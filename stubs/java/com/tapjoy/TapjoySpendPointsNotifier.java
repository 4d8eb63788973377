package com.tapjoy;

/** Stand-in for Tapjoy's ad service (com.tapjoy): hears how a spend of points ended, with the balance left. */
public interface TapjoySpendPointsNotifier {
    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
