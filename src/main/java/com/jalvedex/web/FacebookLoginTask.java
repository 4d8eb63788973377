/*
 * Runnable that first installs a Facebook delegate wrapping a new FacebookLoginReplyDelegate bound
 * to this task, then starts the login from the owner's activity.
 */
package com.jalvedex.web;

import com.jalvedex.cache.AccountManager;

final class FacebookLoginTask
    implements Runnable
{

    @Override
    public final void run()
    {
        AccountManager.setFacebookDelegate(AccountManager.newFacebookDelegate(new FacebookLoginReplyDelegate(this) , webScriptBase.getController(), true));
        AccountManager.login(webScriptBase.getOwnerActivity());
    }

    final WebScriptBase webScriptBase;

    FacebookLoginTask(WebScriptBase owner)
    {
    	webScriptBase = owner;
    }
}
