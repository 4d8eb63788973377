/*
 * Analytics event sink that also receives connection state callbacks. getInstance builds the
 * shared instance through StringUtils.newSubClassInstance on the first call and returns that same
 * object afterwards. Every event, login and connection method in this base is an empty hook.
 */
package com.jalvedex.analytics;

import android.content.Context;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.cache.ConnectionStateListener;
import com.jalvedex.cache.StringUtils;

import java.util.Map;

public class PPYEventHandlerBase implements PPYKeepClass, ConnectionStateListener {

    private static PPYEventHandlerBase instance = null;

    public static PPYEventHandlerBase getInstance() {
        if (instance == null)
            instance = (PPYEventHandlerBase) StringUtils.newSubClassInstance("com.jalvedex.analytics.PPYEventHandler",
                    "com.jalvedex.analytics.PPYEventHandlerBase");
        return instance;
    }

    public void initialize(Context context) {

    }

    /**
     * Takes an event name and its key-value map; this base ignores both.
     */
    public void onEvent(String event, Map<String, Object> kvs) {

    }

    public void loginStart(String loginType) {
    }

    public void loginSuccess(long uid) {
    }

    public void loginFail(String errorMsg) {
    }

    @Override
    public void onConnectionEstablished() {
    }

    @Override
    public void onConnectionLost() {
    }
}
