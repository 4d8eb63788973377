package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for the Facebook sign-in SDK's Facebook class (the service can't be had here): holds a
 * session for an app id. A sign-in grants a new token valid for 60 days; with an activity code it
 * goes through a sign-in screen started for a result, whose answer comes back through
 * authorizeCallback (RESULT_OK grants, anything else cancels). A dialog completes at once with its
 * parameters and the id of what it made.
 */
public class Facebook {

    /** The sign-in screen that authorize starts when it is given an activity code. */
    public static final String ACTION_AUTHORIZE = "com.facebook.android.AUTHORIZE";

    private static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;
    private static final long EXTEND_AFTER_MILLIS = 24L * 60 * 60 * 1000;
    private static int dialogs;

    private final String appId;
    private String accessToken;
    private long accessExpires;
    private long lastAccessUpdate;
    private int authorizeCode = -1;
    private DialogListener authorizeListener;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
        lastAccessUpdate = System.currentTimeMillis();
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    /** 0 means the token never expires. */
    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /** A valid session is extended once a day. */
    public boolean shouldExtendAccessToken() {
        return isSessionValid() && System.currentTimeMillis() - lastAccessUpdate >= EXTEND_AFTER_MILLIS;
    }

    /**
     * Always extends at once and returns true; the SDK binds the native app's token refresh
     * service, returns false if it can't, and answers later.
     */
    public boolean extendAccessToken(Context context, ServiceListener listener) {
        accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
        listener.onComplete(session(accessToken));
        return true;
    }

    /** Signs in through the sign-in dialog, which grants at once. */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        authorize(activity, permissions, -1, listener);
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        if (activityCode < 0) {
            listener.onComplete(session(appId + "-" + UUID.randomUUID()));
        } else {
            authorizeCode = activityCode;
            authorizeListener = listener;
            activity.startActivityForResult(new Intent(ACTION_AUTHORIZE).putExtra("client_id", appId)
                    .putExtra("scope", TextUtils.join(",", permissions)), activityCode);
        }
    }

    /**
     * data is never read; the SDK checks it for an error even on RESULT_OK.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != authorizeCode || authorizeListener == null) {
            return;
        }
        DialogListener listener = authorizeListener;
        authorizeListener = null;
        if (resultCode == Activity.RESULT_OK) {
            listener.onComplete(session(appId + "-" + UUID.randomUUID()));
        } else {
            listener.onCancel();
        }
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Bundle values = new Bundle(parameters);
        values.putString("id", action + "_" + (++dialogs));
        listener.onComplete(values);
    }

    /** Keeps a granted token for 60 days and answers with it. */
    private Bundle session(String token) {
        setAccessToken(token);
        accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
        Bundle values = new Bundle();
        values.putString("access_token", token);
        values.putString("expires_in", String.valueOf(SESSION_MILLIS / 1000));
        return values;
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(Error e);
    }
}
