package com.jalvedex.cache;

import android.content.Context;

import com.facebook.android.AsyncFacebookRunner;

/**
 * ApiRequester's logout: ends the Facebook session of its handler through the sign-in service,
 * whose answer goes to the callback.
 */
final class LogoutTask extends Thread {
  private final ApiRequester requester;
  private final Context context;
  private final RequestCallback callback;

  LogoutTask(ApiRequester requester, Context context, RequestCallback callback, Object state) {
    this.requester = requester;
    this.context = context;
    this.callback = callback;
  }

  @Override
  public final void run() {
    // The handler is read from the requester when the thread runs, not when the task is built.
    new AsyncFacebookRunner(this.requester.apiHandler).logout(this.context, this.callback);
  }
}
