package com.welvodor.babelrising3d;

/**
 * Process-wide settings, mutable and not synchronized.
 */
class Globals {	
	// Application name
	public static String sApplicationName= "Babel Rising 3D";
	
	// The OpenGL ES 2.0 API is used by default. 
	public static boolean bUseGLES2= true;
	
	// This forces the graphics orientation as defined in the AndroidManifest. 
	public static boolean bForceDefaultOrientation= false;
	
};
