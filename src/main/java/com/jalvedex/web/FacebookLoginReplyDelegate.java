/*
 * Handles the server's reply to a Facebook login started by FacebookLoginTask, using that task's
 * WebScriptBase to hide the loading indicator and show messages. A status of 1 finishes the login
 * activity; any other status shows the reply's error text, and a failed or unparseable request
 * shows a fixed connection-failure message.
 */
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
    public final void requestFailed(UrlRequest request, int errorCode) {
        outer.webScriptBase.getController().hideLoading();
        outer.webScriptBase.info_type_("Failed to connect with facebook", 0);
    }

    @Override
    public final void requestFinished(UrlRequest request)
    {
        String reply = StringUtils.utf8String(request.getData(), null);
        // A reply that is not valid JSON or has no "status" or "error" field ends in the catch
        // below, which reports it as a failed request.
        JSONObject jsonobject = NetUtils.parseJsonObject(reply);
        try
        {
            int status = jsonobject.getInt("status");
            if(status == 1)
            {
                AppNavigator.finishLoginActivity();
            } else
            {
                String error = jsonobject.getString("error");
                outer.webScriptBase.getController().hideLoading();
                outer.webScriptBase.info_type_(error, 0);
            }
        }
        catch(JSONException jsonexception)
        {
            jsonexception.printStackTrace();
            // Reuses the failure path, passing 0 as the error code, so a malformed reply gets the
            // same message and loading cleanup as a network failure.
            requestFailed(request, 0);
        }
    }

	private FacebookLoginTask outer;

    FacebookLoginReplyDelegate(FacebookLoginTask loginTask)
    {
    	this.outer = loginTask;
    }
}
