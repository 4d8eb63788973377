/*
 * Base for untitled dialogs: subclasses build views in setupViews, look them up by resource name
 * and send events through raiseSignal to at most one SignalListener. Each instance owns a
 * ProgressDialog, and validate passes its message to the changeValide hook, which does nothing
 * unless overridden.
 */
package com.jalvedex.cache;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.jalvedex.Papaya;

public abstract class BaseDialog extends Dialog {
	/**
	 * Registering replaces the listener, and raiseSignal drops signals while it is null.
	 */
	private SignalListener signalReceiver;
	private String emptyValue = "";
	private String defaultPassword = Papaya.getString("default_pwd");
	private ProgressDialog progressDialog;

	public BaseDialog(Context context) {
		super(context, R.styleID("DialogTheme"));
		new EmailSuggestWatcher(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressDialog = new ProgressDialog(context);
		getWindow().setWindowAnimations(R.styleID("dialogAnim"));
	}

	public BaseDialog(Context context, int theme) {
		super(context, R.styleID("DialogTheme"));
		new EmailSuggestWatcher(this);
		this.progressDialog = new ProgressDialog(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void changeValide(String message) {
	}

	/**
	 * Logs and returns null when no view has that id; the unchecked cast makes a wrong target type
	 * fail only at the caller's assignment.
	 */
	protected <T> T findViewByName(String viewName) {
		View view =  findViewById(R.id(viewName));
		if (view == null)
			Logger.w("can't find view with id %s", new Object[] { viewName });
		return (T) view;
	}

	public void hideProgress() {
		if (this.progressDialog.isShowing())
			this.progressDialog.dismiss();
	}

	protected void raiseSignal(DialogSignal signal) {
		if (this.signalReceiver != null)
			this.signalReceiver.handleSignal(signal);
	}

	public void registerSignalReceiver(SignalListener signalListener) {
		if (this.signalReceiver != signalListener)
			this.signalReceiver = signalListener;
	}

	/**
	 * Code 0 sets the text to the empty string and 1 to the default_pwd string; other codes change
	 * only the color.
	 */
	protected void setBoxState(EditText editText, int code) {
		editText.setTextColor(-7829368);
		switch (code) {
		default:
			return;
		case 0:
			editText.setText(this.emptyValue);
			return;
		case 1:
			editText.setText(this.defaultPassword);
		}
	}

	protected void setInputViewState(int code, View view) {
		EditText editText = (EditText) view;
		switch (code) {
		default:
			break;
		case 1:
			editText.setText("");
			break;
		}
		editText.setTextColor(-16777216);
	}

	protected abstract void setupViews();

	public void showProgress() {
		// Keeps the dialog ProgressDialog.show returns, so hideProgress dismisses the one on
		// screen.
		if (!this.progressDialog.isShowing())
			this.progressDialog = ProgressDialog.show(getContext(), "",
					Papaya.getString(R.stringID("base_entry_wait")), true,
					true);
	}

	public void unregisterSignalReceiver() {
		this.signalReceiver = null;
	}

	/**
	 * Returns 1 only when both strings are nonempty; with both empty, only the user name message
	 * is reported.
	 */
	protected int validate(String userName, String password) {
		int result = 0;
		if (userName.length() == 0)
			changeValide(Papaya.getString("userNameEmpty"));
		else if (password.length() == 0)
			changeValide(Papaya.getString("passwordMatch"));
		else
			result = 1;
		return result;
	}
}
