package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Facebook sign-in SDK's SessionStore (the service can't be had here): keeps the
 * session that a sign-in granted in the app's shared preferences "facebook-session".
 */
public final class SessionStore {

    private static final String PREFERENCES = "facebook-session";
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";

    private SessionStore() {
    }

    public static boolean save(Facebook session, Context context) {
        return preferences(context).edit()
                .putString(TOKEN, session.getAccessToken())
                .putLong(EXPIRES, session.getAccessExpires())
                .commit();
    }

    /** Returns whether the restored session is valid. */
    public static boolean restore(Facebook session, Context context) {
        SharedPreferences saved = preferences(context);
        session.setAccessToken(saved.getString(TOKEN, null));
        session.setAccessExpires(saved.getLong(EXPIRES, 0));
        return session.isSessionValid();
    }

    public static void clear(Context context) {
        preferences(context).edit().clear().commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
