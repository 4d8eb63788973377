package com.jalvedex.view;

import android.view.ViewGroup;

/**
 * A view that shows and hides itself in a parent the script names.
 */
public interface ViewControl {
	void hide(boolean animated);

	/**
	 * The caller picks parent each time the view is shown.
	 */
	void showInView(ViewGroup parent, boolean animated);
}
