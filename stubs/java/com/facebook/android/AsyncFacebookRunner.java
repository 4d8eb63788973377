package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the Facebook sign-in SDK's AsyncFacebookRunner (the graph service can't be had
 * here): runs each request on its own thread. A request made with a valid session is answered
 * with a JSON object built from it: {"path", "method", "params": {its parameters}}; without one it
 * fails with a FacebookError. A logout ends the session.
 */
public class AsyncFacebookRunner {

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread() {
            @Override
            public void run() {
                // Fails here without a network call; the SDK sends the request and gets this error
                // back from the graph service.
                if (!facebook.isSessionValid()) {
                    listener.onFacebookError(new FacebookError("An active access token must be used"), state);
                    return;
                }
                try {
                    JSONObject params = new JSONObject();
                    for (String key : parameters.keySet()) {
                        params.put(key, parameters.get(key));
                    }
                    listener.onComplete(new JSONObject().put("path", graphPath).put("method", httpMethod)
                            .put("params", params).toString(), state);
                } catch (JSONException e) {
                    listener.onFacebookError(new FacebookError(e.getMessage()), state);
                }
            }
        }.start();
    }

    public void logout(Context context, final RequestListener listener) {
        facebook.setAccessToken(null);
        facebook.setAccessExpires(0);
        new Thread() {
            @Override
            public void run() {
                listener.onComplete("true", null);
            }
        }.start();
    }

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
