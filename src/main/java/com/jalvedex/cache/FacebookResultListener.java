/*
 * Four callbacks for how a Facebook login ends: error, failure, cancellation, or a result string.
 */
package com.jalvedex.cache;

public abstract interface FacebookResultListener {
  public abstract void onError();

  public abstract void onFacebookFailed();

  public abstract void onFacebookCanceled();

  public abstract void onFacebookFinished(String result);
}
