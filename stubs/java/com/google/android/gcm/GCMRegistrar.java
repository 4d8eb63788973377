package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client library, a push service that can't be had here.
 * It plays the push service too: register hands out a new registration id and unregister drops
 * it, each answer delivered as a broadcast to the app's GCMBroadcastReceiver, which hands it to
 * the app's GCMIntentService. Only the members the game calls.
 */
public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String ON_SERVER = "on_server";

    private GCMRegistrar() {
    }

    /** Throws when the device is too old for push messages (before Android 2.2). */
    public static void checkDevice(Context context) {
        // Checks only the Android version; the library also throws when Google Services Framework
        // is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Push messages need Android 2.2 or later");
        }
    }

    /** The id the app holds, or "" while it is not registered. */
    public static String getRegistrationId(Context context) {
        // Kept across app updates here; the library gives "" once the app's version changes.
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /** Hands out a new registration id for the senders; the app learns it in onRegistered. */
    public static void register(Context context, String... senderIds) {
        deliver(context, new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK)
                .putExtra(REGISTRATION_ID, UUID.randomUUID().toString()));
    }

    /** Drops the app's registration id; the app learns it in onUnregistered. */
    public static void unregister(Context context) {
        deliver(context, new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK)
                .putExtra("unregistered", context.getPackageName()));
    }

    /** Releases what was held for the context: this stand-in holds nothing between calls. */
    public static void onDestroy(Context context) {
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(ON_SERVER, flag).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(ON_SERVER, false);
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
    }

    private static void deliver(Context context, Intent answer) {
        context.sendBroadcast(answer.setPackage(context.getPackageName()));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
