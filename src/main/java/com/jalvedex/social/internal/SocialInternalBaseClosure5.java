package com.jalvedex.social.internal;

import android.content.Context;

import com.jalvedex.cache.RecommendDialog;
import com.jalvedex.cache.RegisterDialogs;
import com.jalvedex.cache.ThreadUtils;

final class SocialInternalBaseClosure5 implements RegisterDialogs.RegisterCallback {
    final Context context;
    final String message;

    SocialInternalBaseClosure5(Context context, String str) {
        this.context = context;
        this.message = str;
    }

    @Override
    public final void onRegisterFinish(int i) {
        // A result of 5 ends the flow with no dialog; any other result shows the recommend dialog.
        if (i == 5) {
            return;
        }
        // The dialog is built inside a Runnable handed to ThreadUtils.runInHandlerThread, not on
        // the callback's calling thread.
        ThreadUtils.runInHandlerThread(new Runnable() {
            @Override
            public final void run() {
                new RecommendDialog(SocialInternalBaseClosure5.this.context, SocialInternalBaseClosure5.this.message).show();
            }
        });
    }
}
