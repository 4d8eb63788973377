package com.jalvedex.web;

import com.jalvedex.cache.AccountManager;

/**
 * Sets up the Facebook delegate before starting the login, so the login reply reaches the
 * callback.
 */
final class WebScriptBase$84
    implements Runnable
{

    @Override
    public final void run()
    {
        AccountManager.setFacebookDelegate(AccountManager.newFacebookDelegate(new WebScriptBase$84$1(this) , webScriptBase.getController(), true));
        AccountManager.login(webScriptBase.getOwnerActivity());
    }

    final WebScriptBase webScriptBase;

    WebScriptBase$84(WebScriptBase webscriptbase)
    {
    	webScriptBase = webscriptbase;
    }
}
