/*
 * Runnable that records one analytics event, passing the category, action, label and integer value
 * captured at construction to Analytics.trackEvent.
 */
package com.jalvedex.web;

import com.jalvedex.cache.Analytics;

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

    TrackEventTask(String category, String action, String label, int value)
    {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
    }
}
