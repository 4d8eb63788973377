/*
 * Lets native code report analytics events to Flurry. OnStartFlurry opens a session and enables
 * logging, OnStopFlurry ends it and disables logging, and the two logging methods do nothing while
 * disabled. Event parameters arrive as one encoded string that fillMap splits into a map before
 * each call.
 */
package com.welvodor.Flurry;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.welvodor.Config.CompilationGeneratedConfig;

import java.util.HashMap;
import java.util.Map;

/*
* 
* This class serves as a bridge between
* the native code (C code) and the analytics server. 
* For this purpose, we use an analytics service provided
* by Flurry. 
*/

public class Flurry
{
	private final static String sLoggingTag = "Babel Rising 3D / Flurry";

    static boolean s_bEnabled = false;

	public static void OnStartFlurry(Context oContext)
	{
		s_bEnabled = true;
		
		// Access the Flurry Analytics system
		FlurryAgent.onStartSession(oContext, CompilationGeneratedConfig.sFlurryKey);
	}
	
	public static void OnStopFlurry(Context oContext)
	{
		s_bEnabled = false;
		FlurryAgent.onEndSession(oContext);
	}
	
	/**
	 * bIsStartSection is passed to FlurryAgent.logEvent as its timed flag, so a later
	 * onStopLogEvent with the same name can end that timed event.
	 */
	public static void onLogEvent(String sEventName, boolean bIsStartSection, String sEventInfo)
	{
		if (s_bEnabled)
		{
			Map<String, String> oEventParameters = new HashMap<String, String>(); 
			fillMap(oEventParameters, sEventInfo);
	
			Log.d(sLoggingTag, "Event Name: "+sEventName);
			for (Map.Entry<String, String> oEntry : oEventParameters.entrySet())
				Log.d(sLoggingTag, oEntry.getKey()+"   "+oEntry.getValue());
			
			FlurryAgent.logEvent(sEventName, oEventParameters, bIsStartSection);
		}
	}
	
	/**
	 * Ends the timed event of that name, then logs a separate event named with a Stop prefix
	 * carrying the parsed parameters.
	 */
	public static void onStopLogEvent(String sEventName, String sEventInfo)
	{
		if (s_bEnabled)
		{
			Map<String, String> oEventParameters = new HashMap<String, String>(); 
			fillMap(oEventParameters, sEventInfo);
	
			Log.d(sLoggingTag, "Stop Event Name: "+sEventName);
			for (Map.Entry<String, String> oEntry : oEventParameters.entrySet())
				Log.d(sLoggingTag, oEntry.getKey()+"   "+oEntry.getValue());
			
			FlurryAgent.endTimedEvent(sEventName);
			FlurryAgent.logEvent("Stop"+sEventName, oEventParameters);
		}
	}
	
	// Parses "key;value/key;value/" entries into the map
	private static void fillMap(Map<String, String> oMapToFill, String sEventInfo)
	{
		// For example "level;3/mode;hard/" yields level=3 and mode=hard; text after the last '/'
		// is dropped, and an entry without ';' makes substring throw because indexOf returns -1.
		int iEntryStart = 0;
		int iEntryDelimiter = sEventInfo.indexOf('/');
		
		while (iEntryDelimiter >= 0)
		{
			String sEntry = sEventInfo.substring(iEntryStart,iEntryDelimiter);
			int iKeyValueDelimiter = sEntry.indexOf(';');
			String sKey = sEntry.substring(0,iKeyValueDelimiter);
			String sValue = sEntry.substring(iKeyValueDelimiter+1);
			
			oMapToFill.put(sKey, sValue);
			
			iEntryStart = iEntryDelimiter+1;
			iEntryDelimiter = sEventInfo.indexOf('/', iEntryStart);
		}
	}
}
