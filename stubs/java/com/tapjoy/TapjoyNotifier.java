package com.tapjoy;

/** Stand-in for Tapjoy's ad service (com.tapjoy): hears the points balance that TapjoyConnect.getTapPoints asks for. */
public interface TapjoyNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
