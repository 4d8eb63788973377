package com.google.android.gcm;

/**
 * Stand-in for Google Cloud Messaging's client library, a push service that can't be had here:
 * the action of a pushed message.
 */
public final class GCMConstants {

    /** Action of the intent that carries a pushed message; its extras are the message's fields. */
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    /** Action of the intent that carries a new registration id, or the news of an unregistration. */
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";

    private GCMConstants() {
    }
}
