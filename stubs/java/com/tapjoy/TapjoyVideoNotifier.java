package com.tapjoy;

/** Stand-in for Tapjoy's ad service (com.tapjoy): hears about video ads (the stand-in has none to show). */
public interface TapjoyVideoNotifier {
    void videoReady();

    void videoError(int statusCode);

    void videoComplete();
}
