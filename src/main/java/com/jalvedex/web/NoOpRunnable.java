/*
 * Runnable whose run does nothing, for places that need a task.
 */
package com.jalvedex.web;

final class NoOpRunnable
implements Runnable
{

	@Override
	public final void run()
	{
	}

}
