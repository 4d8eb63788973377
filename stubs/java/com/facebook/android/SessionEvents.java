package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook sign-in SDK's SessionEvents (the service can't be had here): hands
 * the outcome of a sign-in to the listeners that the app registered.
 */
public final class SessionEvents {

    private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();
    private static final List<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

    private SessionEvents() {
    }

    public static void addAuthListener(AuthListener listener) {
        authListeners.add(listener);
    }

    public static void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    public static void clear() {
        authListeners.clear();
        logoutListeners.clear();
    }

    public static void onLoginSuccess() {
        for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
            listener.onAuthFail(error);
        }
    }

    public interface AuthListener {
        void onAuthSucceed();

        void onAuthFail(String error);
    }

    public interface LogoutListener {
        void onLogoutBegin();

        void onLogoutFinish();
    }
}
