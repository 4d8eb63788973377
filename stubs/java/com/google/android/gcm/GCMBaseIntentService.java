package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Cloud Messaging's client library, a push service that can't be had here:
 * the base of the app's GCMIntentService. It keeps the registration id that the push service
 * hands out and calls the app back, on the service's own thread, for each intent it is given.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onDeletedMessages(Context context, int total);

    protected abstract void onError(Context context, String errorId);

    /** Whether the push service may try again after the error: it may. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (intent.hasExtra("unregistered")) {
            String registrationId = GCMRegistrar.getRegistrationId(context);
            GCMRegistrar.setRegistrationId(context, "");
            onUnregistered(context, registrationId);
        } else {
            // Never calls onError or onDeletedMessages, unlike the library, which also reads the
            // intent's "error" and deleted-messages extras.
            String registrationId = intent.getStringExtra("registration_id");
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        }
    }
}
