package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A button that opens a menu of actions; the chosen one goes to the delegate, with the button,
 * whose payload says what the actions are about.
 */
public class ActionsImageButton extends ImageButton implements View.OnClickListener {
	public interface Delegate {
		void onActionSelected(ActionsImageButton button, Action action);
	}

	public Object payload;
	private List<Action> actions = new ArrayList<Action>();
	private Delegate delegate;

	public ActionsImageButton(Context context) {
		super(context);
		setOnClickListener(this);
	}

	public ActionsImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show up the next time the menu opens.
	 * It must not be null, or showActions throws.
	 */
	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public void onClick(View view) {
		showActions();
	}

	/**
	 * Lists the enabled actions; nothing opens when there are none.
	 */
	public void showActions() {
		// The dialog's `which` indexes this filtered snapshot, not the full list. An action
		// disabled after the menu opens can therefore still be picked.
		final ArrayList<Action> enabled = new ArrayList<Action>();
		for (Action action : actions) {
			if (action.enabled)
				enabled.add(action);
		}
		if (enabled.isEmpty())
			return;
		CharSequence[] labels = new CharSequence[enabled.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = enabled.get(i).label;
		new CustomDialog.Builder(getContext()).setItems(labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// With no delegate set, the choice just closes the menu.
				if (delegate != null)
					delegate.onActionSelected(ActionsImageButton.this, enabled.get(which));
			}
		}).show();
	}
}
