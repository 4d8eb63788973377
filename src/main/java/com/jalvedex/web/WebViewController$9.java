package com.jalvedex.web;

import com.jalvedex.Papaya;

/**
 * Quits the Papaya session when run.
 */
final class WebViewController$9
    implements Runnable
{

	@Override
	public final void run()
	{
		Papaya.quit();
	}

    WebViewController$9()
    {
    }
}
