package com.jalvedex.cache;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import com.jalvedex.Papaya;

/**
 * Shows the terms of service: the page at terms_url (resolved against the SDK's web host).
 */
final class TermsDialog extends Dialog {

  TermsDialog(Context context) {
    super(context);
    setTitle(Papaya.getString("terms_start"));
    WebView page = new WebView(context);
    // The URL is built when the dialog is made, from terms_url as it is at that time.
    page.loadUrl(NetUtils.createURL(Papaya.getString("terms_url")).toString());
    setContentView(page);
  }
}
