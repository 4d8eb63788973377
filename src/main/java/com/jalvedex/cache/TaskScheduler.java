package com.jalvedex.cache;

import java.util.concurrent.Future;

/**
 * Cancels scheduled tasks; a null task is ignored.
 */
public final class TaskScheduler {
	private TaskScheduler() {
	}

	public static void cancelTask(Future<?> task) {
		if (task != null)
			task.cancel(false);
	}
}
