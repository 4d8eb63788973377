/*
 * Holds one process-wide property table, loaded from an XML raw resource, and answers string,
 * boolean and integer lookups from it. onInit must run before any lookup, and it clears the table
 * before loading, so a second call replaces the earlier entries instead of merging with them.
 */
package com.welvodor.babelrising3d;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

public class BabelConfig 
{
	 private static Properties m_oBabelConfiguration = new Properties();

	public static void onInit(Context oContext,int iConfigPropertyResourceId) {	
		m_oBabelConfiguration.clear();
		try {
		    m_oBabelConfiguration.loadFromXML(oContext.getResources().openRawResource(iConfigPropertyResourceId));
		}
		catch(Exception e) {
		    Log.d("Babel Graphic Config","Unable to load Graphic config file, aborting.");
		}
	}
    
	
	public static String getString(String sProperty) {
		return m_oBabelConfiguration.getProperty(sProperty);
	}
	

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case, so a missing key or a
	 * value such as "yes" gives false.
	 */
	public static Boolean getBool(String sProperty) {
		Boolean bValue = null;
		String sPropertyValue = m_oBabelConfiguration.getProperty(sProperty);
	    try {
	        bValue = Boolean.parseBoolean(sPropertyValue);
	    }  catch(Exception e){
	        //Not a boolean
	    }
		return bValue;
	}

	/**
	 * Returns 0 when the key is missing or its value is not a decimal int, e.g. "12" gives 12 and
	 * "abc" gives 0.
	 */
	public static int getInteger(String sProperty) {
		int iValue = 0;
		String sPropertyValue = m_oBabelConfiguration.getProperty(sProperty);
	    try {
	    	iValue = Integer.parseInt(sPropertyValue);
	    }  catch(Exception e){
	        //Not a int
	    }
	
		return iValue;
	}

}
