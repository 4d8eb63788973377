package com.jalvedex.web;

import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.AppNavigator;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.UrlRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class FacebookLoginReplyDelegate
    implements UrlRequest.RequestDelegate
{

    @Override
    public final void requestFailed(UrlRequest urlrequest, int i) {
        // The loading indicator is hidden before the error is shown, so the user is not left
        // waiting.
        outer.webScriptBase.getController().hideLoading();
        outer.webScriptBase.info_type_("Failed to connect with facebook", 0);
    }

    @Override
    public final void requestFinished(UrlRequest urlrequest)
    {
        String s = StringUtils.utf8String(urlrequest.getData(), null);
        // A reply that is not valid JSON or has no "status" or "error" field ends in the catch
        // below, which reports it as a failed request.
        JSONObject jsonobject = NetUtils.parseJsonObject(s);
        try
        {
            int i = jsonobject.getInt("status");
            // Status 1 finishes the login activity; any other value shows the server's "error"
            // text.
            if(i == 1)
            {
                AppNavigator.finishLoginActivity();
            } else
            {
                String s1 = jsonobject.getString("error");
                outer.webScriptBase.getController().hideLoading();
                outer.webScriptBase.info_type_(s1, 0);
            }
        }
        catch(JSONException jsonexception)
        {
            jsonexception.printStackTrace();
            requestFailed(urlrequest, 0);
        }
    }

	private FacebookLoginTask outer;

    FacebookLoginReplyDelegate(FacebookLoginTask loginTask)
    {
    	this.outer = loginTask;
    }
}
