/*
 * Reacts to each edit of the account field by rebuilding its completion list; the other two
 * TextWatcher callbacks do nothing.
 */
package com.jalvedex.cache;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;

/**
 * Offers address completions on the account field of an AccountDialog once the typed text ends
 * with "@".
 */
final class EmailSuggestWatcher implements TextWatcher {
	private Dialog dialog;

	EmailSuggestWatcher(Dialog baseDialog) {
		this.dialog = baseDialog;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		String text = editable.toString();
		if (text.endsWith("@")) {
			String[] list = new String[] { text + "gmail.com",
					text + "hotmail.com", text + "aol.com", text + "yahoo.com",
					text + "papayamobile.com" };
			// The cast requires the dialog passed to the constructor to be an AccountDialog.
			AutoCompleteTextView inputView = ((AccountDialog) dialog).accountInput;
			inputView.setAdapter(new EmailSuggestAdapter(dialog.getContext(),
					R.layoutID("autolist_item"), list));
			// The threshold is one more than the current length, for example 5 for "bob@", so the
			// list drops down only after another character is typed.
			inputView.setThreshold(text.length() + 1);
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
}
