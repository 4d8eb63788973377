package com.jalvedex.web;

import com.jalvedex.service.AppManager;

/**
 * Launches the app named by packageName when run.
 */
final class WebScriptBase$85
    implements Runnable
{

    @Override
    public final void run()
    {
        AppManager.launchApplication(packageName);
    }

    private String packageName;

    WebScriptBase$85(String s)
    {
        packageName = s;
    }
}
