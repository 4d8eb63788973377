package com.jalvedex.cache;

import android.net.Uri;

import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialConfigBase;

import java.io.File;

/**
 * The log-in requests, in three forms.
 * <ul>
 * <li>LoginRequest(): the log-in that LoginManager starts, as this device's player:
 * json_login?api_key=&amp;device=[&amp;session=], with the session that the server last handed
 * (kept in files/&lt;apiKey&gt;; a log-out deletes it, so the server gives a casual account). It
 * needs no session id, and its composite answer carries the login payload (0) that
 * SocialInternalBase.handleResponse applies.</li>
 * <li>LoginRequest(name): whether a name is free to register: json_a?name= answers {"ret":1}, or
 * {"ret":n,"msg"}.</li>
 * <li>LoginRequest(name, password): log-in to a registered account: the first form with
 * &amp;name=&amp;password= instead of the session; it answers {"ret":1} with the login payload, or
 * {"ret":n,"msg"}.</li>
 * </ul>
 */
public final class LoginRequest extends UrlRequest {

  public LoginRequest() {
    StringBuilder path = loginPath();
    // The file is named by the API key, so sessions saved under different keys stay apart. Its
    // content is URL-encoded because a session could contain '&' or '='.
    File sessionFile = new File(Papaya.getApplicationContext().getFilesDir(), SocialConfigBase.apiKey);
    if (sessionFile.exists())
      path.append("&session=").append(Uri.encode(StringUtils.utf8String(FileUtils.dataFromFile(sessionFile), "")));
    this.url = NetUtils.createURL(path.toString());
    setRequireSid(false);
    setDispatchable(true);
  }

  public LoginRequest(String name) {
    // Only this form keeps the request's default session-id setting.
    this.url = NetUtils.createURL("json_a?name=" + Uri.encode(name));
  }

  public LoginRequest(String name, String password) {
    this.url = NetUtils.createURL(loginPath().append("&name=").append(Uri.encode(name))
        .append("&password=").append(Uri.encode(password)).toString());
    setRequireSid(false);
  }

  /**
   * The shared start of both log-in forms. Every value goes through Uri.encode, so reserved
   * characters in a key, name or password cannot split the query.
   */
  private static StringBuilder loginPath() {
    return new StringBuilder("json_login?api_key=").append(Uri.encode(PapayaConnection.getInstance().getApiKey()))
        .append("&device=").append(Uri.encode(CacheConfig.ANDROID_ID));
  }
}
