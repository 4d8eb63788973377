/*
 * Turns the reply to a name-availability check into a message on the register dialog, and hides
 * its progress on both success and failure.
 */
package com.jalvedex.cache;

import android.util.Log;

import com.jalvedex.Papaya;

import org.json.JSONObject;

final class CheckNameCallback implements UrlRequest.RequestDelegate {
  private RegisterDialogs dialog;

  CheckNameCallback(RegisterDialogs registDialog) {
    this.dialog = registDialog;
  }

  @Override
  public final void requestFailed(UrlRequest request, int state) {
    dialog.hideProgress();
    dialog.changeValide("");
  }

  @Override
  public final void requestFinished(UrlRequest request) {
    dialog.hideProgress();
    String response = StringUtils.utf8String(request.getData(), null);
    Log.d("OP", "Check: ".concat(String.valueOf(response)));
    JSONObject json = NetUtils.parseJsonObject(response);
    // Only ret 1 counts as available. Any other code, including the fallback 9, shows the server's
    // msg, or an empty message if there is none.
    int errcode = NetUtils.getJsonInt(json, "ret", 9);
    if (errcode == 1)
      dialog.changeValide(Papaya.getString("nameAvailable"));
    else {
      String errStr = NetUtils.getJsonString(json, "msg", "");
      dialog.changeValide(errStr);
    }
  }
}
