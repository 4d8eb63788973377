package com.tapjoy;

/** Stand-in for Tapjoy's ad service (com.tapjoy): hears the points that the account has just earned. */
public interface TapjoyEarnedPointsNotifier {
    void earnedTapPoints(int amount);
}
