/*
 * Runnable that records a page view for the page name given at construction through Analytics.
 */
package com.jalvedex.web;

import com.jalvedex.cache.Analytics;

final class TrackPageViewTask
    implements Runnable
{

    @Override
    public final void run()
    {
        Analytics.trackPageView(pageName);
    }

    private String pageName;

    TrackPageViewTask(String pageName)
    {
        this.pageName = pageName;
    }
}
