package com.jalvedex.cache;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.service.AppAccount;
import com.jalvedex.service.AppAccountManager;
import com.jalvedex.view.DynamicTextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registration dialog built on AccountDialog. Every exit goes through endDialog, which closes the
 * dialog and reports a status to the RegisterCallback: 1 for skip and 5 for back.
 */
public final class RegisterDialogs extends AccountDialog {

	/**
	 * The View.OnClickListener used as the onClick listener for the “Away” button.
	 */
	private View.OnClickListener awayListener;
	/**
	 * The color of the hello text and of the links.
	 */
	private int linkColor = 0xff4e4e4e;
	/**
	 * The interface for indicating whether the registration is successful
	 */
	private RegisterCallback finishListener;
	/**
	 * The field to indicate the register reason
	 */
	public int scene;
	/**
	 * The field to indicate whether the “Skip” button is displayed
	 */
	private boolean skippable = false;
	/**
	 * The helpful message for each scene
	 */
	private HashMap<Integer, String> stateMessages = new HashMap<Integer, String>();
	/**
	 * The message texts used for the scenes.
	 */
	private String[] errorMessages = {Papaya.getString("common_suffix7"), Papaya.getString("common_suffix8"),
		Papaya.getString("common_suffix9"), Papaya.getString("common_suffix10"),
		Papaya.getString("common_suffix11"), Papaya.getString("common_suffix1"), Papaya.getString("common_suffix3")};
	/**
	 * The UrlRequest.RequestDelegate instance, which listens to the check-exist information. (the
	 * request.delegate)
	 */
	private UrlRequest.RequestDelegate checkDelegate;
	/**
	 * The UrlRequest.RequestDelegate instance, which listens to the register information. (the
	 * request.delegate)
	 */
	private UrlRequest.RequestDelegate registerDelegate;

	/**
	 * The RegisterDialogs constructor<br/>
	 *
	 * @param context The specific context
	 * @param scene The specific scene
	 * @param callback The callback after register
	 */
	public RegisterDialogs(Context context, int scene, RegisterCallback callback) {
		// Construct the AccountDialog
		super(context, 0);
		// Set the scene field
		this.scene = scene;
		// Set the finish listener
		finishListener = callback;
		// Set the default text
		JSONArray accounts = listAccounts();
		// This is the default text when no accounts can be listed. When several Google accounts
		// are listed, the last one wins, because the loop does not stop at a match.
		emptyText = Papaya.getString("default_account");
		if (accounts != null) {
			// Loop to find the Google account
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.optJSONObject(i);
				if (NetUtils.getJsonString(account, "type").equals("com.google")) {
					emptyText = NetUtils.getJsonString(account, "name");
				}
			}
		}

		// Set the helpful message for the register reason
		stateMessages.put(1, errorMessages[5]);
		// Maps each scene to its message. The keys are 1, 2, 3, 5, 10, 11 and 12, and the array
		// indices do not follow the suffix numbers. A scene with no entry gets null here, which
		// leaves the hello view empty.
		stateMessages.put(2, errorMessages[0]);
		stateMessages.put(3, errorMessages[4]);
		stateMessages.put(5, errorMessages[6]);
		stateMessages.put(10, errorMessages[1]);
		stateMessages.put(11, errorMessages[2]);
		stateMessages.put(12, errorMessages[3]);
	}

	/**
	 * The result goes to whatever checkDelegate holds at call time. setCheckDelegate must
	 * therefore run before the account box first loses focus.
	 */
	private void checkUsername(String userName) {
		// Initialize a LoginRequest with userName
		LoginRequest request = new LoginRequest(userName);
		request.setDelegate(checkDelegate);
		Log.d("OP", "Starting json_a");
		request.start(true);
	}

	/**
	 * Broadcast a register callback
	 *
	 * @param callback The specific callback
	 * @param status The register status
	 */
	public static void fireRegisterDelegate(RegisterCallback callback, int status) {
		// A null callback is ignored. Anything the callback throws is swallowed, so endDialog
		// always returns. The log line is written only when the callback returns normally.
		if (callback != null) {
			try {
				// Call the callback
				callback.onRegisterFinish(status);
				Logger.w("fire register delegate: %s %d", callback, status);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns null if the account lookup throws. The constructor then keeps the default text.
	 */
	private JSONArray listAccounts() {
		JSONArray array = null;
		try {
			array = AppAccount.toJSONArray(AppAccountManager.getWrapper().listAccounts());
		} catch (Exception e) {
		}
		return array;
	}

	/**
	 * Start the registration process
	 *
	 * @param userName The userName string
	 * @param password The password string
	 */
	private void sendRegister(String userName, String password) {
		// Initialize a RegisterRequest with userName, password
		RegisterRequest request = new RegisterRequest(userName, password);
		// The reply goes to registerDelegate, which must be set before the user confirms. The
		// progress view is shown after the request has been started.
		request.setDelegate(registerDelegate);
		Log.d("OP", "Starting json_b");
		request.start(true);
		// Show the progress
		showProgress();
	}

	/**
	 * The dialog is dismissed before the callback runs, so the callback always sees it closed.
	 */
	public final void endDialog(int status) {
		dismiss();
		fireRegisterDelegate(finishListener, status);
	}

	@Override
	public final void onBackPressed() {
		endDialog(5);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The content view must be set before setupViews, which looks every view up by name.
		super.onCreate(savedInstanceState);
		// Show registration panel
		setContentView(R.layoutID("reg_dialog"));
		// Setup views
		setupViews();
	}

	/**
	 * Setup the awayListener
	 *
	 * @param listener The specific awayListener
	 */
	public final void setAwayListener(View.OnClickListener listener) {
		// Read only in setupViews, so this must be called before the dialog is first shown.
		awayListener = listener;
	}

	/**
	 * Set the checkDelegate
	 *
	 * @param delegate The delegate instance
	 */
	public final void setCheckDelegate(UrlRequest.RequestDelegate delegate) {
		checkDelegate = delegate;
	}

	/**
	 * Set the registerDelegate
	 *
	 * @param delegate The delegate instance
	 */
	public final void setRegisterDelegate(UrlRequest.RequestDelegate delegate) {
		registerDelegate = delegate;
	}

	/**
	 * Whether skippable<br/>
	 * Set the field whether need to display “skip”
	 *
	 * @param isSkippable
	 */
	public final void setSkippable(boolean isSkippable) {
		// Read only in setupViews. The flag can only reveal the skip link; it never hides one that
		// the layout already shows.
		skippable = isSkippable;
	}

	@Override
	protected final void setupViews() {
		// Set the dialog title
		((DynamicTextView) findViewByName("dialog_title")).setText(Papaya.getString("registration_title"));
		// Display some helpful messages
		TextView view = (TextView) findViewByName("helloView");
		// Uses the scene as it stands when the views are built.
		view.setText(stateMessages.get(scene));
		view.setTextColor(linkColor);
		// Find the validation textview
		messageView = (TextView) findViewByName("validationView");
		messageView.setTextColor(Color.RED);
		// Set the validation textview text size
		messageView.setTextSize(10);
		// Initialize a AutoCompleteTextView
		accountInput = (AutoCompleteTextView) findViewByName("accountBox");
		// Bind it with the textWatcher
		accountInput.addTextChangedListener(textWatcher);

		// Set the account box focus change listener
		accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public final void onFocusChange(View view, boolean hasFocus) {
				AutoCompleteTextView textView = (AutoCompleteTextView) view;
				String text = textView.getText().toString();

				// Gaining focus selects the whole text so typing replaces it. Losing focus checks
				// the typed name.
				if (hasFocus) {
					// If has focus, select the acount text and set the color to be black
					textView.setSelection(0, text.length());
					textView.setTextColor(Color.BLACK);
				} else {
					// If lose focus, check the existence of the account with the user input name
					checkUsername(text);
				}
			}
		});

		// Find the passwordBox
		EditText editText = (EditText) findViewByName("passwordBox");
		// Set the password box focus change listener
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public final void onFocusChange(View view, boolean hasFocus) {
				// The counter grows by one on every focus gain and is never reset here.
				if (hasFocus) {
					// If has focus, just call the setInputViewState method
					emptyBoxStyle++;
					setInputViewState(emptyBoxStyle, view);
				}
			}
		});

		// Find the "confirmButton" id
		Button button = (Button) findViewByName("confirmButton");
		// Set the confirm button text
		button.setText(Papaya.getString("confirm"));
		// Set the confirm button listener
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// Track the confirm click event on Analytics
				Analytics.trackEvent("Client_SDK_registration_dialog", "confirm_click", "Scene no: " + scene, 6544);
				// Find the text in AutoCompleteTextView and EditText
				String username = accountInput.getText().toString();
				String password = editText.getText().toString();
				// Call the validate method
				validate(username, password);
			}
		});

		// Find the "awayButton"
		Button awayButton = (Button) findViewByName("awayButton");
		// Set the away button text
		awayButton.setText(Papaya.getString("away"));
		// Set the away button OnClickListener
		awayButton.setOnClickListener(awayListener);

		// Find the "skipButton" id
		TextView skipButton = (TextView) findViewByName("skipButton");
		// Set the skip button correct hyperlink text
		String skipText = Papaya.getString("skip");
		// The whole skip text is one link, and it ends the dialog with status 1.
		SpannableString skipString = new SpannableString(skipText);
		skipString.setSpan(new ClickableSpan() {
			@Override
			public final void onClick(View v) {
				// Track the skip click event on Analytics
				Analytics.trackEvent("Client_SDK_registration_dialog", "skip_click", "Scene no: " + scene, 6544);
				// Close the dialog
				endDialog(1);
			}

			@Override
			public final void updateDrawState(TextPaint paint) {
				// Configure the hyperlink
				paint.setUnderlineText(true);
				paint.setColor(linkColor);
			}
		}, 0, skipText.length(), 0);
		skipButton.setText(skipString);
		skipButton.setMovementMethod(LinkMovementMethod.getInstance());
		skipButton.setTextSize(10);
		// A transparent highlight hides the pressed-link background.
		skipButton.setHighlightColor(Color.TRANSPARENT);
		if (skippable) {
			skipButton.setVisibility(View.VISIBLE);
		}
		getContext();

		// Show the terms text; the part from "terms_start" on opens the terms dialog
		TextView termsView = (TextView) findViewByName("termsView");
		String termsText = Papaya.getString("terms");
		SpannableString termsString = new SpannableString(termsText);
		// All of the terms text is coloured, but only the part from terms_start on is clickable.
		// terms_start must occur in terms, because indexOf gives -1 otherwise and setSpan rejects
		// a negative start.
		termsString.setSpan(new ForegroundColorSpan(linkColor), 0, termsText.length(), 0);
		termsString.setSpan(new ClickableSpan() {
			@Override
			public final void onClick(View v) {
				new TermsDialog(getContext()).show();
			}

			@Override
			public final void updateDrawState(TextPaint paint) {
				// Configure the hyperlink
				paint.setUnderlineText(true);
				paint.setColor(linkColor);
			}
		}, termsText.indexOf(Papaya.getString("terms_start")), termsText.length(), 0);
		termsView.setText(termsString);
		termsView.setMovementMethod(LinkMovementMethod.getInstance());
		termsView.setHighlightColor(Color.TRANSPARENT);

		// Initialize the emptyBoxStyle and set the emailInputView state
		setBoxState(accountInput, 0);
		setBoxState(editText, 1);

		// Find the helpButton id
		Button helpButton = (Button) findViewByName("helpButton");
		// Set ture to focusable
		helpButton.setFocusable(true);
		// The help button must be focusable in touch mode, or requestFocus fails there. Taking
		// focus here means the account box gains focus only when the user moves to it.
		helpButton.setFocusableInTouchMode(true);
		// Request the focus
		helpButton.requestFocus();
	}

	/**
	 * Registration is sent only when the base check returns 1. The method itself always returns 1.
	 */
	@Override
	protected final int validate(String userName, String password) {
		// Validate the userName and password
		if (super.validate(userName, password) == 1) {
			sendRegister(userName, password);
		}
		return 1;
	}

	/**
	 * The register callback interface.<br/>
	 * To indicate whether the registration is successful.
	 */
	public interface RegisterCallback {
		/**
		 * Status is 1 after skip and 5 after back. Other values come from callers of endDialog.
		 */
		public abstract void onRegisterFinish(int status);

	}
}
