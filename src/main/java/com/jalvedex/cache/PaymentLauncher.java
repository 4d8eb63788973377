/*
 * Provides a single PaymentLauncher, created once when the class loads: a wrapper class loaded by
 * name when it is bundled, else a plain instance whose payment methods do nothing.
 */
package com.jalvedex.cache;

import android.app.Activity;

import com.jalvedex.web.WebViewController;

public final class PaymentLauncher {
  private static PaymentLauncher instance = getInstance();

  // Uses the Zong payment wrapper when that class is bundled.
  private static PaymentLauncher getInstance() {
    // At class load instance is still null, so this branch runs exactly once; the reflective
    // instance must be a PaymentLauncher subclass for the cast.
    if (instance == null) {
      if (StringUtils.existClass("com.jalvedex.payment.ZongWrapper"))
        instance = (PaymentLauncher)StringUtils.newInstance("com.jalvedex.payment.ZongWrapper");
      else
      	instance = new PaymentLauncher();
    }
    return instance;
  }

  public static void preStartZong(final Activity activity, final WebViewController viewController, final String url) {
  }

  protected final void startZong(final Activity activity, final WebViewController viewController, final String url) {
  }
}
