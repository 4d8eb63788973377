package com.jalvedex.cache;

import android.net.Uri;

/**
 * Logs the player in with a Facebook access token: fb_login?token=. It answers {"status":1} with
 * the login payload (0) of the account bound to that Facebook user, or {"status":0,"error"}.
 */
final class FacebookLogin extends UrlRequest {

  FacebookLogin(String token) {
    this.url = NetUtils.createURL("fb_login?token=" + Uri.encode(token));
  }
}
