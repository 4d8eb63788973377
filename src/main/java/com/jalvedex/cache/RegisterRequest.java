package com.jalvedex.cache;

import android.net.Uri;

/**
 * Registers the player's casual account under a name and password: json_b?name=&amp;password=,
 * sent with the session id. It answers {"ret":1} with the login payload (0) of the registered
 * account, or {"ret":n,"msg"}.
 */
final class RegisterRequest extends UrlRequest {

  RegisterRequest(String name, String password) {
    // Both values are URL-encoded, so an & or = inside them stays within its own parameter.
    this.url = NetUtils.createURL("json_b?name=" + Uri.encode(name) + "&password=" + Uri.encode(password));
  }
}
