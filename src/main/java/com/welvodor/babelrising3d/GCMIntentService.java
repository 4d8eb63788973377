/*
 * Receives GCM callbacks and routes them to GCMessaging. A new registration is reported to the
 * push server, an unregistration reaches the server only if the server had recorded the device,
 * and each incoming message becomes a notification.
 */
package com.welvodor.babelrising3d;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Passed to the base class and reused by GCMessaging.registerGCM, so registration and message
     * delivery use the same sender.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String TAG = "Babel Rising 3D / GCMIntentService";

    public GCMIntentService() {
        super(SENDER_ID);
    	Log.d(TAG,"com.welvodor.babelrising3d.GCMIntentService created");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        displayMessage(context, "Device registered: regId = " + registrationId);
        // serverRegister reads the id back from GCMRegistrar instead of taking registrationId, and
        // its HTTP post holds this callback until it finishes or times out.
        GCMessaging.serverRegister(context);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        displayMessage(context, "Device unregistered");
        // The flag is false when serverRegister failed or the server answered with the disabled
        // status, and in that case no server call is made.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            GCMessaging.serverUnregister(context,registrationId);
        } else {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        displayMessage(context, "Received message");
        GCMessaging.createNotification(context, intent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        displayMessage(context, "Received deleted messages notification total="+total);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        displayMessage(context, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        displayMessage(context, "Received recoverable error: " + errorId);
        // Deferring to the base class keeps its default retry decision for recoverable errors.
        return super.onRecoverableError(context, errorId);
    }

    private static void displayMessage(Context context, String message) {
    }
}
