package com.jalvedex.web;

import com.jalvedex.cache.Analytics;

/**
 * Holds the event values so that Analytics.trackEvent can be called later from run.
 */
final class TrackEventTask
    implements Runnable
{

    @Override
    public final void run()
    {
        Analytics.trackEvent(category, action, label, value);
    }

    private String category;
    private String action;
    private String label;
    private int value;

    TrackEventTask(String s, String s1, String s2, int i)
    {
        category = s;
        action = s1;
        label = s2;
        value = i;
    }
}
