package com.jalvedex.cache;

import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;

/**
 * ApiRequester's request: asks the sign-in service's graph for path with the parameters and the
 * HTTP method, in the session of its handler; the answer goes to the callback with state.
 */
final class RequestTask extends Thread {
  private final ApiRequester requester;
  private final String path;
  private final Bundle parameters;
  private final String httpMethod;
  private final RequestCallback callback;
  private final Object state;

  RequestTask(ApiRequester requester, String path, Bundle parameters, String httpMethod,
      RequestCallback callback, Object state) {
    this.requester = requester;
    this.path = path;
    this.parameters = parameters;
    this.httpMethod = httpMethod;
    this.callback = callback;
    this.state = state;
  }

  @Override
  public final void run() {
    // apiHandler is read when the thread runs, not when the task is built, so a handler set on the
    // requester in between is the one this request uses.
    new AsyncFacebookRunner(this.requester.apiHandler).request(this.path, this.parameters,
        this.httpMethod, this.callback, this.state);
  }
}
