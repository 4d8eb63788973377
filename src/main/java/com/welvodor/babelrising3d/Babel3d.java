package com.welvodor.babelrising3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garsazo.GMGActivity;
import com.garsazo.app.R;
import com.welvodor.BillingHub.BillingHubMain;
import com.welvodor.Config.CompilationGeneratedConfig;
import com.welvodor.Flurry.Flurry;
import com.welvodor.Papaya.PapayaMain;
import com.welvodor.Papaya.PapayaSocial;
import com.welvodor.facebook.FacebookMain;
import com.welvodor.tapjoy.TapjoyMain;

/**
 * The game's launcher activity: loads the engine, hands it the configuration and starts the
 * plugins.
 */
public class Babel3d extends Activity {

	static {
		// The native engine must be loaded before any native method such as setGameSetting is
		// called.
		System.loadLibrary("babel3d");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The config is read first because the GCM setup below takes its values from it.
		BabelConfig.onInit(this, R.raw.babel_config_properties);
		GraphicConfigurationChooser.onInit(this);
		CompilationGeneratedConfig.initPlugin();
		if (CompilationGeneratedConfig.USE_BILLING_HUB) {
			BillingHubMain.onInitBillingHub(this);
			BillingHubMain.onInitPlugin();
		}
		if (CompilationGeneratedConfig.USE_TAPJOY)
			TapjoyMain.onInitTapjoy(this);
		if (CompilationGeneratedConfig.USE_PAPAYA) {
			PapayaMain.onInitPapaya(this);
			PapayaSocial.onInit();
		}
		// Facebook starts whatever the flags say, unlike the other plugins.
		FacebookMain.onInitFacebook(this);

		setContentView(R.layout.babel3d);

		if (CompilationGeneratedConfig.ENABLE_GMG) {
			startActivity(new Intent(this, GMGActivity.class));
		}

		GCMessaging.init(this, BabelConfig.getBool("bGCMTest"), BabelConfig.getString("sGCMRegisterURL"),
				BabelConfig.getString("sGCMUnregisterURL"));
		GCMessaging.registerGCM(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Flurry.OnStartFlurry(this);
	}

	@Override
	protected void onStop() {
		// Flurry stops before the activity's own stop, the reverse of the order in onStart.
		Flurry.OnStopFlurry(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (CompilationGeneratedConfig.USE_TAPJOY)
			TapjoyMain.onResume();
		if (CompilationGeneratedConfig.USE_PAPAYA)
			PapayaMain.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to FacebookMain, whatever its request code.
		FacebookMain.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		GCMessaging.stopGCM(this);
		if (CompilationGeneratedConfig.USE_BILLING_HUB)
			BillingHubMain.onDestroyBillingHub();
		super.onDestroy();
	}

	/** Dialog 3: WildTangentClient's offer of the games app its purchases need. */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != 3)
			return super.onCreateDialog(id);
		return new AlertDialog.Builder(this).setMessage(R.string.no_games_app_dialog_message)
				.setPositiveButton(R.string.no_games_app_button_text_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the download address from the string resources in whichever app
						// handles ACTION_VIEW.
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(getString(R.string.no_games_app_download_url))));
					}
				}).setNegativeButton(R.string.no_games_app_button_text_no, null).create();
	}

	/** Hands a game setting to the engine. */
	public static native void setGameSetting(String sKey, String sValue);
}
