package com.jalvedex.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs work on the handler thread: the thread whose looper was current when this was built (the
 * UI thread), or the main looper's.
 */
public final class HandlerThreadRunner {
	private final Handler handler;

	public HandlerThreadRunner() {
		Looper looper = Looper.myLooper();
		this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	private boolean onHandlerThread() {
		return this.handler.getLooper().getThread() == Thread.currentThread();
	}

	public void post(Runnable runnable) {
		this.handler.post(runnable);
	}

	public void postDelayed(Runnable runnable, long delayMillis) {
		this.handler.postDelayed(runnable, delayMillis);
	}

	/** Runs at once when called on the handler thread, else posts. */
	public void runInHandlerThread(Runnable runnable) {
		if (onHandlerThread())
			runnable.run();
		else
			post(runnable);
	}

	/** Always posts, so the work runs after the current message. */
	public void runInHandlerThreadDelay(Runnable runnable) {
		post(runnable);
	}

	public <T> Future<T> postCallable(Callable<T> callable) {
		FutureTask<T> task = new FutureTask<T>(callable);
		post(task);
		return task;
	}

	/**
	 * The callable's result, computed on the handler thread; the caller waits for it. A failure
	 * gives defaultValue.
	 */
	public <T> T callInHandlerThread(Callable<T> callable, T defaultValue) {
		try {
			return onHandlerThread() ? callable.call() : postCallable(callable).get();
		} catch (Exception e) {
			Logger.w(e, "Failed to call in handler thread");
			return defaultValue;
		}
	}
}
