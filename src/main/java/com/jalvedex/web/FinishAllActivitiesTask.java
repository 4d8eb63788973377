/*
 * Runnable whose run asks the app navigator to finish every activity.
 */
package com.jalvedex.web;

import com.jalvedex.cache.AppNavigator;

final class FinishAllActivitiesTask
implements Runnable
{

	@Override
	public final void run()
	{
		AppNavigator.finishAllActivities();
	}

    FinishAllActivitiesTask()
    {
    }
}
