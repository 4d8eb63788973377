/*
 * Base for account entry dialogs: it shows a status message under the inputs, a progress spinner,
 * and passes signals to one registered listener. Subclasses build their views in setupViews and
 * look them up with findViewByName. They style input boxes through setBoxState and
 * setInputViewState, and call validate before acting on a name and password. changeValide posts
 * its message update as a Runnable through ThreadUtils.runInHandlerThread instead of touching
 * messageView directly.
 */
package com.jalvedex.cache;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvedex.Papaya;

public abstract class AccountDialog extends Dialog {
	private SignalListener signalReceiver;
	
	private ProgressDialog progressDialog;
	
	protected AutoCompleteTextView accountInput;
	
	protected TextView messageView;
	
	protected String emptyText = "";
	
	private String defaultPassword = Papaya.getString("default_pwd");
	
	protected int emptyBoxStyle = 0;
	
	protected int filledBoxStyle = 0;
	
	protected TextWatcher textWatcher = new EmailSuggestWatcher(this);
	
	public AccountDialog(Context context, int theme) {
		super(context, R.styleID("DialogTheme"));
		progressDialog = new ProgressDialog(context);
		// Android requires requestWindowFeature to run before any content view is set, so it stays
		// in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	public AccountDialog(Context context) {
		super(context, R.styleID("DialogTheme"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressDialog = new ProgressDialog(context);
		getWindow().setWindowAnimations(R.styleID("dialogAnim"));
	}
	
	public void changeValide(String message) {
		if (messageView != null) {
			final AccountDialog view = this;
			ThreadUtils.runInHandlerThread(new Runnable() {
				public void run() {
					view.messageView.setVisibility(View.VISIBLE);
					view.messageView.setText(message);
					// The message is green (0xff619600) only when it equals the nameAvailable
					// string exactly; every other message, errors included, is red.
					if (message.equals(Papaya.getString("nameAvailable"))) {
						view.messageView.setTextColor(0xff619600);
					} else {
						view.messageView.setTextColor(0xffff0000);						
					}
				}
			});
		}		
	}	

	@SuppressWarnings("unchecked")
	protected <T> T findViewByName(String name) {
		// The name is resolved to an id through R.id. A missing view is logged and null is
		// returned, so callers must check the result; a wrong type T surfaces as a
		// ClassCastException at the caller's assignment.
		View view = findViewById(R.id(name));
		if (view == null) Logger.w("can't find view with id %s", name);
		return (T) view;
	}
	
	public void hideProgress() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	protected void raiseSignal(DialogSignal signal) {
		// With no receiver registered, the signal is dropped.
		if (signalReceiver != null)
			signalReceiver.handleSignal(signal);
	}
	
	public void registerSignalReceiver(SignalListener receiver) {
		if (this.signalReceiver != receiver)
			this.signalReceiver = receiver;
	}
	
	protected void setBoxState(EditText view, int state) {
		// Both states use grey text. State 0 shows emptyText and state 1 shows the default
		// password string; any other state changes only the colour.
		view.setTextColor(0xff888888);
		switch (state) {
		case 0: view.setText(emptyText); break;
		case 1: view.setText(defaultPassword); break;
		}	
	}
	
	protected void setInputViewState(int style, View view) {
		EditText editText = (EditText)view;
		// Style 1 clears the text and then falls through into case 2, which does nothing. Styles 0
		// and 2 keep the text, and every style ends with black text.
		switch (style) {
		case 0:
			break;
		case 1: 
			editText.setText("");
		case 2:		
		}
		editText.setTextColor(0xff000000);
	}
	
	protected abstract void setupViews();
	
	public void showProgress() {
		if (!progressDialog.isShowing()) {
			// The field is replaced by the dialog that ProgressDialog.show returns (indeterminate
			// and cancelable), so hideProgress always dismisses the one currently showing.
			progressDialog = ProgressDialog.show(getContext(), "", Papaya.getString(R.stringID("base_entry_wait")), true, true);		
		}
	}
	
	public void unregisterSignalReceiver() {
		signalReceiver = null;
	}
	
	/**
	 * Returns 1 only when both strings are non-empty; otherwise it returns 0 after showing a
	 * message. The name is checked first, and an empty password shows the passwordMatch message.
	 */
	protected int validate(String userName, String password) {
		int result = 0;
		if (userName.length() == 0) {
			changeValide(Papaya.getString("userNameEmpty"));
			return result;
		} else if(password.length() == 0) {
			changeValide(Papaya.getString("passwordMatch"));
			return result;	
		} else {	
			result = 1;
			return result;
		}
	}
}
