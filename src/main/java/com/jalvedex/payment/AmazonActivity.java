package com.jalvedex.payment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.cache.AmazonPaymentConfig;
import com.jalvedex.cache.CbuiUrlLoader;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.AmazonPaymentRequest;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.cache.UrlRequest;

import java.util.HashMap;

/**
 * Buys papayas through Amazon Payments: waits for CbuiUrlLoader's signed pipeline URL, shows the
 * pipeline, and when it returns (AmazonPaymentConfig.callbackUrl) with a payment token, asks the
 * server to make the payment (json_amazon_pay, answering {"status": 1 when paid}), which credits
 * the papayas.
 */
public class AmazonActivity extends Activity {
    private CbuiUrlLoader loader;
    private WebView webView;
    private final Handler handler = new Handler();

    /**
     * Polls every 500 ms until the loader has built the signed pipeline URL, then loads it once
     * and stops posting. onDestroy removes any pending post.
     */
    private final Runnable waitForUrl = new Runnable() {
        @Override
        public void run() {
            if (loader.isInitFinish()) {
                webView.loadUrl(loader.getUrl());
            } else {
                handler.postDelayed(this, 500L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the return to callbackUrl is intercepted. Returning true keeps the WebView
                // from loading it; every other URL, including the pipeline's own pages, loads
                // normally.
                if (url.startsWith(AmazonPaymentConfig.callbackUrl)) {
                    pipelineReturned(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        loader = new CbuiUrlLoader();
        handler.post(waitForUrl);
    }

    /** Without a token the user left the pipeline unpaid. */
    private void pipelineReturned(Uri uri) {
        // finish runs whether or not a token came back. The pay request outlives the activity, and
        // its result shows only as a toast.
        String token = uri.getQueryParameter("tokenID");
        if (token != null) {
            AmazonPaymentRequest request = new AmazonPaymentRequest();
            request.setSenderTokenId(token);
            request.setCallerReference(AmazonPaymentConfig.callerReference);
            request.setTransactionAmount(AmazonPaymentConfig.price);
            request.setCurrencyCode("USD");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("tokenID", request.getSenderTokenId());
            params.put("callerReference", request.getCallerReference());
            params.put("amount", request.getTransactionAmount());
            params.put("currency", request.getCurrencyCode());
            params.put("papayas", AmazonPaymentConfig.papayas);
            request.setUrl(NetUtils.createURL(NetUtils.compositeUrl("json_amazon_pay", params)));
            request.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(UrlRequest request) {
                    // A missing or non-numeric status reads as 0, so only a positive status counts
                    // as paid.
                    boolean paid = NetUtils.parseJsonObject(StringUtils.utf8String(request.getData(), null))
                            .optInt("status", 0) > 0;
                    ThreadUtils.showToast(Papaya.getString(paid ? "bill_purchase" : "toast_failpay"),
                            Toast.LENGTH_LONG);
                }

                @Override
                public void requestFailed(UrlRequest request, int errorCode) {
                    ThreadUtils.showToast(Papaya.getString("toast_failpay"), Toast.LENGTH_LONG);
                }
            });
            request.start(true);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes the poll so it cannot load into the WebView after the activity is torn down.
        handler.removeCallbacks(waitForUrl);
        super.onDestroy();
    }
}
