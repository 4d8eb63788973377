package com.welvodor.babelrising3d;

import android.app.Activity;
import android.os.Bundle;

import com.garsazo.app.R;
import com.welvodor.Config.CompilationGeneratedConfig;
import com.welvodor.tapjoy.TapjoyMain;

/**
 * The game's launcher activity: loads the engine, hands it the configuration and starts the
 * plugins.
 */
public class Babel3d extends Activity {

	static {
		System.loadLibrary("babel3d");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BabelConfig.onInit(this, R.raw.babel_config_properties);
		GraphicConfigurationChooser.onInit(this);
		CompilationGeneratedConfig.initPlugin();
		if (CompilationGeneratedConfig.USE_TAPJOY)
			TapjoyMain.onInitTapjoy(this);

		setContentView(R.layout.babel3d);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (CompilationGeneratedConfig.USE_TAPJOY)
			TapjoyMain.onResume();
	}

	/** Hands a game setting to the engine. */
	public static native void setGameSetting(String sKey, String sValue);
}
