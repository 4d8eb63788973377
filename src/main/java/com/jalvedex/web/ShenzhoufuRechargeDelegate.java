/*
 * Reports the outcome of a recharge request to a JavaScript callback, named at construction, in a
 * page view. On failure it calls the callback with '0'; on success it parses the reply as an
 * integer code and passes a JSON object holding status 1, that code and ShenzhoufuRecharge's
 * current order id.
 */
package com.jalvedex.web;

import com.jalvedex.cache.Logger;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.ShenzhoufuRecharge;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.UrlRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class ShenzhoufuRechargeDelegate
    implements UrlRequest.RequestDelegate
{

    @Override
    public final void requestFailed(UrlRequest request, int errorCode)
    {
    	// No call is made when the view is null or the callback name is empty.
    	if (this.webView != null && !StringUtils.isEmpty(this.callbackName)) 
    		this.webView.callJSFunc("%s('%d')", new Object[]{callbackName, Integer.valueOf(0)});
    }

    @Override
    public final void requestFinished(UrlRequest request)
    {
        String reply = StringUtils.utf8String(request.getData(), null);
        int code = Integer.valueOf(reply).intValue();
        if(webView != null && !StringUtils.isEmpty(callbackName))
        {
            JSONObject jsonobject = new JSONObject();
            try
            {
                jsonobject.put("status", 1);
                jsonobject.put("code", code);
                jsonobject.put("orderId", ShenzhoufuRecharge.orderId);
            }
            catch(JSONException jsonexception)
            {
                Logger.w(jsonexception, "shenzhoufu put key and value error");
            }
            // With callbackName "onPay" and code 5 the page runs
            // onPay('{"status":1,"code":5,"orderId":...}'), with key order left to JSONObject.
            webView.callJSFunc("%s('%s')", new Object[] {
                callbackName, jsonobject.toString()
            });
        }
    }

	private PageView webView;
    private String callbackName;

    ShenzhoufuRechargeDelegate(PageView view, String callbackName)
    
    {
    	webView = view;
    	this.callbackName = callbackName;
        
    }
}
