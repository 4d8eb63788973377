package com.jalvedex.social;

import android.os.Bundle;

import com.jalvedex.web.WebActivity;

/**
 * The welcome screen that SocialInternalBase.showWelcome opens while the player has no session:
 * the web page registerUrl, from which the player signs up or logs in. A Facebook log-in finishes
 * it (AppNavigator.finishLoginActivity).
 */
public class SocialRegistrationActivity extends WebActivity {
	public static final String registerUrl = "static_welcome";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An explicit "url" extra wins; the welcome page is only the default.
		if (!getIntent().hasExtra("url"))
			getIntent().putExtra("url", registerUrl);
		// The extra must be in place before super.onCreate, which is where WebActivity reads the
		// intent.
		super.onCreate(savedInstanceState);
	}
}
