/*
 * Builds the request callbacks for the registration flow's Facebook login, account login,
 * registration and name check, and attaches them to the dialogs they update. The callbacks decode
 * each reply through parseOriginalString, which leaves its verdict in the resultCode and
 * errorMessage fields. One factory instance therefore shares that state across every callback it
 * made, and each callback reads the fields right after parsing. On success each callback ends the
 * register dialog with its own code: 2 for registration, 3 for Facebook and 4 for account login.
 */
package com.jalvedex.cache;

import android.widget.Toast;

import com.jalvedex.Papaya;

import org.json.JSONObject;

public final class DelegateFactory {
  private String errorMessage;
  private int resultCode;

  /**
   * Sets resultCode from codeKey, with 9 passed as the fallback, and then picks errorMessage. A
   * negative code takes the server's msg, any other non-1 code takes the default, and code 1
   * leaves errorMessage as it was. Example: {"ret":-2,"msg":"taken"} gives -2 and "taken";
   * {"ret":5} gives 5 and the default; an empty response gives 9 and the default.
   */
  private void parseOriginalString(String response, String defaultMessage,
      String codeKey) {
    if (!StringUtils.isEmpty(response)) {
      JSONObject json = NetUtils.parseJsonObject(response);
      resultCode = NetUtils.getJsonInt(json, codeKey, 9);
      if (resultCode != 1) {
        if (resultCode < 0)
          this.errorMessage = NetUtils.getJsonString(json, "msg", defaultMessage);
        else
          this.errorMessage = defaultMessage;
      } else
        return;
    } else {
      this.resultCode = 9;
      this.errorMessage = defaultMessage;
    }
  }

  public final FacebookResultListener getFacebookDelegate(
      final AwayDialog awayDialog,
      final RegisterDialogs registerDialog) {
    UrlRequest.RequestDelegate requestDelegate = new UrlRequest.RequestDelegate() {
      @Override
      public final void requestFailed(UrlRequest request,
          int state) {
        awayDialog.hideProgress();
        ThreadUtils.showToast(Papaya.getString("failRetryLogin"), Toast.LENGTH_SHORT);
      }

      @Override
      public final void requestFinished(UrlRequest request) {
        String body = StringUtils.utf8String(
            request.getData(), null);
        String response = UrlRequest.getOriginalString(body);
        // Facebook replies carry their code under "status", not "ret"; only code 1 is acted on
        // here.
        parseOriginalString(response, Papaya.getString("failRetryLogin"), "status");
        if (resultCode == 1) {
          awayDialog.hideProgress();
          awayDialog.dismiss();
          registerDialog.endDialog(3);
        }
      }
    };
    return AccountManager.newFacebookDelegate(requestDelegate,
        awayDialog, false);
  }

  public final void setCheckDelegate(
      final RegisterDialogs registerDialog) {
    UrlRequest.RequestDelegate requestDelegate = new CheckNameCallback(
        registerDialog);
    registerDialog.setCheckDelegate(requestDelegate);
  }

  public final void setPapayaDelegate(
      final PapayaLoginDialog loginDialog,
      final RegisterDialogs registerDialog,
      final AwayDialog awayDialog) {
    UrlRequest.RequestDelegate requestDelegate = new UrlRequest.RequestDelegate() {
      @Override
      public final void requestFailed(UrlRequest request,
          int state) {
        Analytics.trackEvent("Client_SDK_registration_dialog", "login_click",
            "Fail", 6544);
        loginDialog.hideProgress();
        loginDialog.changeValide(Papaya.getString("failRetryLogin"));
      }

      @Override
      public final void requestFinished(UrlRequest request) {
        String body = StringUtils.utf8String(
            request.getData(), null);
        String response = UrlRequest.getOriginalString(body);
        parseOriginalString(response, Papaya.getString("failRetryLogin"), "ret");
        loginDialog.hideProgress();
        if (resultCode == 1) {
          // On success both the login and away dialogs are dismissed before the register dialog
          // ends with 4.
          loginDialog.dismiss();
          awayDialog.dismiss();
          Analytics.trackEvent("Client_SDK_registration_dialog", "login_click",
              "Ok", 6544);
          registerDialog.endDialog(4);
          return;
        }
        loginDialog.hideProgress();
        loginDialog.changeValide(errorMessage);
        Analytics.trackEvent("Client_SDK_registration_dialog", "login_click",
            "Fail", 6544);
      }
    };
    loginDialog.setPapayaDelegate(requestDelegate);
  }

  public final void setRegisterDelegate(final RegisterDialogs registerDialog) {
    UrlRequest.RequestDelegate requestDelegate = new UrlRequest.RequestDelegate() {
      @Override
      public final void requestFailed(UrlRequest request,
          int state) {
        registerDialog.hideProgress();
        registerDialog.changeValide(Papaya.getString("failRetry"));
      }

      @Override
      public final void requestFinished(UrlRequest request) {
        String body = StringUtils.utf8String(
            request.getData(), null);
        String response = UrlRequest.getOriginalString(body);
        if (Logger.debugEnabled)
          Logger.d("json_b:" + body);
        parseOriginalString(response, Papaya.getString("failRetry"), "ret");
        if (resultCode == 1) {
          // The analytics label records the persisted pop count and the dialog's scene number.
          Analytics.trackEvent(
              "Client_SDK_registration_succeed",
              "registered_account",
              (new StringBuilder("Time: "))
                  .append(RegistrationManager.popCount).append("\nScene no: ")
                  .append(registerDialog.scene).toString(), 6544);
          registerDialog.endDialog(2);
        } else {
          registerDialog.changeValide(errorMessage);
        }
        // Progress is hidden after either branch, once the outcome is shown or the dialog has
        // ended.
        registerDialog.hideProgress();
      }
    };
    registerDialog.setRegisterDelegate(requestDelegate);
  }
}
