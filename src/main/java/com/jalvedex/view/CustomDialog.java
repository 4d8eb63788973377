package com.jalvedex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The SDK's alert dialog: a title, a message or a list of items, and up to three buttons.
 */
public class CustomDialog extends AlertDialog {

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Shows the items as a list; tapping one calls the listener with its index and closes the
	 * dialog.
	 */
	public void setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
		ListView list = new ListView(getContext());
		list.setAdapter(new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// The listener runs before dismiss(), while the dialog is still showing.
					listener.onClick(CustomDialog.this, position);
				}
				dismiss();
			}
		});
		setView(list);
	}

	public static class Builder {
		private Context context;
		private CharSequence title;
		private CharSequence message;
		private CharSequence[] items;
		private DialogInterface.OnClickListener itemsListener;
		private CharSequence positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener negativeListener;
		/**
		 * Cancelable unless setCancelable(false) is called.
		 */
		private boolean cancelable = true;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The int overloads look up resource text through the builder's context at the moment they
		 * are called.
		 */
		public Builder setTitle(int titleId) {
			return setTitle(context.getText(titleId));
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(context.getText(messageId));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
			this.items = items;
			this.itemsListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getText(textId), listener);
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context);
			// Only fields that were set are applied; a null title, message, items or button text
			// leaves that part out. This builder has no neutral button.
			if (title != null) {
				dialog.setTitle(title);
			}
			if (message != null) {
				dialog.setMessage(message);
			}
			if (items != null) {
				dialog.setItems(items, itemsListener);
			}
			if (positiveText != null) {
				dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			}
			if (negativeText != null) {
				dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			}
			dialog.setCancelable(cancelable);
			return dialog;
		}

		public CustomDialog show() {
			CustomDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
