/*
 * Opens the loader's cancel-confirmation dialog on click without stopping the download; the
 * dialog's answer decides whether to quit.
 */
package com.garsazo.loader;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
	
	final LoaderActivity loaderActivity;
	
	CancelClickListener(LoaderActivity activity){
		this.loaderActivity=activity;
	}

	@Override
	public void onClick(View v) {		
		loaderActivity.displayDialog(LoaderActivity.DIALOG_CANCEL, false);			
	}
}
