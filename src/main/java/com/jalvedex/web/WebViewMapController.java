/*
 * Subclass of WebViewController that adds no fields or behaviour of its own.
 */
package com.jalvedex.web;

public class WebViewMapController extends WebViewController
{

    public WebViewMapController()
    {
    }
}
