/*
 * Drives the sign-up prompt. showRegistrationDialog counts the prompt in shared preferences,
 * builds the register dialog and wires its delegates. From there the user can open an away dialog,
 * and from that a login dialog. Each step creates a fresh dialog and stores it in a field the next
 * step reads, so the register dialog must exist before the away dialog, and the away dialog before
 * the login dialog.
 */
package com.jalvedex.cache;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

public final class RegistrationManager {
  private AccountDialog awayDialog;
  private AccountDialog awayLoginDialog;
  private Context context;
  private DelegateFactory delegateFactory;
  private RegisterDialogs registerDialog;
  /**
   * Static so that DelegateFactory's registration analytics can read the latest count.
   */
  public static int popCount = 0;

  public RegistrationManager(Context context) {
    this.context = context;
    this.delegateFactory = new DelegateFactory();
  }

  private void showAwayDialog() {
    awayDialog = new AwayDialog(this.context);
    final AwayDialog dialog = (AwayDialog) awayDialog;
    // The listeners are set before show because AwayDialog copies them onto its buttons only when
    // it is created.
    dialog.setPapayaListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        Analytics.trackEvent("Client_SDK_registration_dialog", "papayaaccount_click", "",
            6544);
        showAwayLoginDialog();
      }
    });
    dialog.setFacebokListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        Analytics.trackEvent("Client_SDK_registration_dialog", "facebookaccount_click", "",
            6544);
        // Requires the context given to the constructor to be an Activity.
        Activity activity = (Activity) context;
        // The Facebook delegate is installed before login starts and is bound to the current
        // register dialog.
        AccountManager.setFacebookDelegate(delegateFactory.getFacebookDelegate(dialog,
            registerDialog));
        ThreadUtils.loginWithFacebook(activity);
      }
    });
    dialog.show();
  }

  private void showAwayLoginDialog() {
    awayLoginDialog = new PapayaLoginDialog(context);
    PapayaLoginDialog loginDialog = (PapayaLoginDialog) awayLoginDialog;
    RegisterDialogs registerDialog = this.registerDialog;
    AwayDialog awayDialog = (AwayDialog) this.awayDialog;
    delegateFactory.setPapayaDelegate(loginDialog, registerDialog, awayDialog);
    loginDialog.show();
  }

  public final boolean isShown() {
    return false;
  }

  public final void showRegistrationDialog(int scene,
      boolean skippable, RegisterDialogs.RegisterCallback registerCallback) {
    if (PapayaConnection.getInstance().isCasual()) {
      if (!isShown()) {
        SharedPreferences prefs = this.context
            .getSharedPreferences("pop_count", Context.MODE_PRIVATE);
        // Reads, increments and writes back the count, so a stored 2 becomes 3; commit writes
        // synchronously.
        popCount = prefs.getInt("pop_count_label", 0);
        popCount = popCount + 1;
        Log.d("OP", "Pop " + popCount + " times");
        SharedPreferences.Editor editor=prefs.edit();
        editor.putInt("pop_count_label",
            popCount);
        editor.commit();
        registerDialog = new RegisterDialogs(context, scene,
            registerCallback);
        registerDialog.setSkippable(skippable);
        registerDialog.setAwayListener(new View.OnClickListener() {
          @Override
          public final void onClick(View view) {
            Analytics.trackEvent("Client_SDK_registration_dialog",
                "another_click"
                , "Scene no: " + registerDialog.scene, 6544);
            showAwayDialog();
          }
        });
        // The check and register delegates are attached before show, so the dialog's first request
        // has a handler.
        delegateFactory.setCheckDelegate(registerDialog);
        delegateFactory.setRegisterDelegate(registerDialog);
        registerDialog.show();
      } else
        RegisterDialogs.fireRegisterDelegate(registerCallback, 34953);
    } else
      RegisterDialogs.fireRegisterDelegate(registerCallback, 34952);
  }
}
