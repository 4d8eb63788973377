package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Cloud Messaging's client library, a push service that can't be had here:
 * the receiver the manifest declares for the push service's intents. It hands each one to the
 * app's service, which must be named "<package>.GCMIntentService".
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // No wake lock, unlike the library.
        context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".GCMIntentService"));
    }
}
