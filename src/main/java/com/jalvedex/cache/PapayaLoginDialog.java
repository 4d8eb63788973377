/*
 * Collects an account and a password and checks them through AccountDialog.validate. If that
 * returns 1, it starts a LoginRequest whose reply goes to the delegate set by setPapayaDelegate.
 * Views are looked up and wired in setupViews after onCreate sets the layout, so the delegate must
 * be set before the login button is pressed. A forgot-password button opens a help link instead.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.view.DynamicTextView;

public final class PapayaLoginDialog extends AccountDialog {
	private EditText passwordBox;
	private UrlRequest.RequestDelegate papayaDelegate;

	public PapayaLoginDialog(Context context) {
		super(context);
		// Overrides the inherited emptyText before any view exists.
		emptyText = Papaya.getString("default_login_account");
	}

	@Override
	protected final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layoutID("awylg_dialog"));
		setupViews();
	}

	public final void setPapayaDelegate(UrlRequest.RequestDelegate delegate) {
		papayaDelegate = delegate;
	}

	@Override
	protected final void setupViews() {
		DynamicTextView titleTextView = (DynamicTextView) findViewByName("dialog_title");
		titleTextView.setText(Papaya.getString("awaylogin_title"));
		accountInput = (AutoCompleteTextView) findViewByName("unBox");
		passwordBox = (EditText) findViewByName("pwBox");
		messageView = (TextView) findViewByName("validationView");
		messageView.setTextColor(-65536);
		messageView.setTextSize(10.0F);
		// The text watcher is the one supplied by AccountDialog.
		accountInput.addTextChangedListener(textWatcher);
		accountInput
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public final void onFocusChange(View v, boolean hasFocus) {
						// Each time the account box gains focus, the shared filledBoxStyle counter
						// goes up and is passed to setInputViewState; the password box does the
						// same with emptyBoxStyle.
						if (hasFocus) {
							filledBoxStyle++;
							setInputViewState(filledBoxStyle, v);
						}
					}
				});
		passwordBox
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public final void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							emptyBoxStyle++;
							setInputViewState(emptyBoxStyle, v);
						}
					}
				});
		Button logButton = (Button) findViewByName("loginButton");
		logButton.setText(Papaya.getString("login"));
		logButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				String account = accountInput.getText().toString();
				String password = passwordBox.getText().toString();
				validate(account, password);
			}
		});
		Button forLoginButton = (Button) findViewByName("forgetButton");
		forLoginButton.setText(Papaya.getString("forget"));
		forLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				Analytics.trackEvent(
						"Client_SDK_registration_dialog", "forgetpwd_click", "",
						6544);
				AppNavigator.openPRIALink(getContext(), "static_forgotpwd");
			}
		});
		logButton.setVisibility(View.VISIBLE);
		forLoginButton.setVisibility(View.VISIBLE);
		// The initial states are 0 for the account box and 1 for the password box.
		setBoxState(accountInput, 0);
		setBoxState(passwordBox, 1);
		Button helpButton = (Button) findViewByName("helpButton");
		helpButton.setFocusable(true);
		helpButton.setFocusableInTouchMode(true);
		// The dialog opens with focus on the help button rather than on either input.
		helpButton.requestFocus();
	}

	@Override
	protected final int validate(String account, String password) {
		// Always returns 1, whatever the base check says; the base result only decides whether a
		// login starts.
		if (super.validate(account, password) == 1)
			loginWithPapaya(account, password);
		return 1;
	}

	private void loginWithPapaya(String account, String password) {
		LoginRequest request = new LoginRequest(account, password);
		request.setDelegate(papayaDelegate);
		// The delegate is attached before start, so any reply has a handler waiting for it.
		request.start(true);
		showProgress();
	}
}
