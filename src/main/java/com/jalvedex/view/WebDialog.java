package com.jalvedex.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Window;

import com.jalvedex.cache.SubWebViewController;

/**
 * A page shown in a dialog, run by its own SubWebViewController; dismissing the dialog closes the
 * controller.
 */
public class WebDialog extends Dialog implements DialogInterface.OnDismissListener {
	private SubWebViewController controller;

	public WebDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		controller = new SubWebViewController(activity, null);
		controller.setDialog(this);
		setContentView(controller.getContentLayout());
		setOnDismissListener(this);
	}

	public SubWebViewController getController() {
		return controller;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The controller resumes and pauses with the dialog, not with the activity.
		controller.onResume();
	}

	@Override
	protected void onStop() {
		// Pausing comes before super.onStop, the reverse of the order in onStart.
		controller.onPause();
		super.onStop();
	}

	public void onDismiss(DialogInterface dialog) {
		// close runs on every dismissal, whether it came from code or from the user.
		controller.close();
	}
}
