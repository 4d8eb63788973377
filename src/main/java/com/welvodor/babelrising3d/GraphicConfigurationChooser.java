/*
 * Picks a graphics configuration number for the device by looking up its model name in an XML
 * properties resource, then hands the choice to native code. A model that is found with an integer
 * value goes to setConfiguration; a model that is missing or has a non-integer value goes to
 * unknownDevice instead. Each onInit therefore makes one of the two native calls.
 */
package com.welvodor.babelrising3d;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.garsazo.app.R;

import java.util.Properties;

public class GraphicConfigurationChooser 
{
	 private static Properties _GraphicConfigurationByDevice = new Properties();

	public static void onInit(Context oContext) {
		String sModel;
		String sGraphicConfig;
		int iGraphicConfig= 0;
		boolean bDefault= false;
		
		_GraphicConfigurationByDevice.clear();
		try {
		    _GraphicConfigurationByDevice.loadFromXML(oContext.getResources().openRawResource(R.raw.graphic_config_properties));
		}
		catch(Exception e) {
		    Log.d("Babel Graphic Config","Unable to load Graphic config file, aborting.");
		}

		sModel = Build.MODEL;
		// Keys are exact Build.MODEL strings, e.g. a value of "2" for this model leads to
		// setConfiguration(2).
		sGraphicConfig = (_GraphicConfigurationByDevice.getProperty(sModel));
		
		if(sGraphicConfig != null) {
			try {
				iGraphicConfig = Integer.parseInt(sGraphicConfig);
			}
			catch(NumberFormatException e) {
			    Log.d("Babel Graphic Config","Unable to parse graphic config in graphic_config_properties.xml.");
			    bDefault= true;
			}
		}
		else {
			Log.d("Babel Graphic Config","Device not found in graphic_config_properties.xml.");
			bDefault= true;
		}
		
		if(bDefault==false) {
			Log.d("Babel Graphic Config","Chosen Graphic configuration for device \"" + sModel + "\" is " + iGraphicConfig + ".");
			setConfiguration(iGraphicConfig);
		}
		else {
			Log.d("Babel Graphic Config","Chosen Graphic configuration for device \"" + sModel + "\" is Default.");
			unknownDevice();
		}
		
	}
    
    private native static void setConfiguration(int iConfiguration);
    private native static void unknownDevice();

}
