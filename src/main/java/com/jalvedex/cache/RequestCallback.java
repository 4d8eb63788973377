package com.jalvedex.cache;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Answer of an ApiRequester request or logout: onComplete gets the service's answer; the failures
 * are logged.
 */
public abstract class RequestCallback implements AsyncFacebookRunner.RequestListener {

  /**
   * Failures are only logged and go no further. A subclass that has to react overrides the
   * matching method; onComplete is left to subclasses.
   */
  @Override
  public void onIOException(IOException e, Object state) {
    Logger.w(e, "Facebook request failed");
  }

  @Override
  public void onFileNotFoundException(FileNotFoundException e, Object state) {
    Logger.w(e, "Facebook request failed");
  }

  @Override
  public void onMalformedURLException(MalformedURLException e, Object state) {
    Logger.w(e, "Facebook request failed");
  }

  @Override
  public void onFacebookError(FacebookError e, Object state) {
    Logger.w(e, "Facebook request failed");
  }
}
