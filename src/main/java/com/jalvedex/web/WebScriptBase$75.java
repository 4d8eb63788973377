package com.jalvedex.web;

import com.jalvedex.cache.Analytics;

/**
 * Sends a page view for pageName to Analytics when run.
 */
final class WebScriptBase$75
    implements Runnable
{

    @Override
    public final void run()
    {
        Analytics.trackPageView(pageName);
    }

    private String pageName;

    WebScriptBase$75(String s)
    {
        pageName = s;
    }
}
