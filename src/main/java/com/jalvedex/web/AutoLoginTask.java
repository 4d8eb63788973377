/*
 * Runnable whose run asks the shared login manager to attempt a login.
 */
package com.jalvedex.web;

import com.jalvedex.Papaya;

final class AutoLoginTask
implements Runnable
{

	@Override
	public final void run()
	{
		Papaya.loginManager.tryLogin();
	}

    AutoLoginTask()
    {
    }
}
