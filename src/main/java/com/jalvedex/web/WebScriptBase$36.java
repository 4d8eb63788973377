package com.jalvedex.web;

/**
 * Runnable with an empty run method; running it does nothing.
 */
final class WebScriptBase$36
implements Runnable
{

	@Override
	public final void run()
	{
	}

}
