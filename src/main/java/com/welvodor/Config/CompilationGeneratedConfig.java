/*
 * Build-time constants that switch optional features and hold service keys; initPlugin passes the
 * version configuration file name to native code.
 */
package com.welvodor.Config;

public class CompilationGeneratedConfig {
	
	public static final String sApplicationName = "Babel Rising 3D";
	public static final String sVersionConfigurationFileName = "VersionUserSettingsAndroidFreemium";
	
	//Passes the version configuration file name to the native code
	public static void initPlugin()
	{
		setVersionConfigurationFileName(sVersionConfigurationFileName);
	}
    /**
     * Implemented in native code; receives sVersionConfigurationFileName from initPlugin.
     */
    private static native void setVersionConfigurationFileName(String sFileName);

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String sFlurryKey = "YOUR_FLURRY_API_KEY";
	public static final boolean USE_OPENGL2 = true;
	public static final boolean USE_TAPJOY = true;
	public static final boolean USE_PAPAYA = true;
	public static final boolean USE_BILLING_HUB = true;
	public static final boolean USE_LOADER = false;
	
	public static final boolean ENABLE_GMG = true;
}
