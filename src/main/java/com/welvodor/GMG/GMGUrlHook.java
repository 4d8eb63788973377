/*
 * Intercepts URLs passed to overrideURL: a tapjoy scheme opens the Tapjoy offer screen and returns
 * true, while any other URL returns bInterceptAll.
 */
package com.welvodor.GMG;

import android.net.Uri;
import android.util.Log;

import com.welvodor.tapjoy.TapjoyMain;

public class GMGUrlHook implements com.garsazo.GMGUrlHook {

    /**
     * False, so non-tapjoy URLs are left to normal handling.
     */
    static final boolean bInterceptAll = false;

	@Override
	public boolean overrideURL(String sUrl)
	{
        Uri uri = Uri.parse(sUrl);

        Log.d("GMG", "overrideURL: " + sUrl);
        
        //Is the scheme tapjoy ?
        if ("tapjoy".equals(uri.getScheme()))
        {
        	Log.d("GMG", "onShowOffer");
        	TapjoyMain.onShowOffer();
        	return true;
        }
        
        //Continue if not overriden
        return bInterceptAll;
	}
}
