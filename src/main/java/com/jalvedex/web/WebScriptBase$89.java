package com.jalvedex.web;

import com.jalvedex.Papaya;

/**
 * Starts a login attempt through the shared login manager.
 */
final class WebScriptBase$89
implements Runnable
{

	@Override
	public final void run()
	{
		Papaya.loginManager.tryLogin();
	}

    WebScriptBase$89()
    {
    }
}
