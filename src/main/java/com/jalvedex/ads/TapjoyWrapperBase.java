/*
 * Static entry point that forwards initialize and destroy to one instance built at class load by
 * StringUtils.newSubClassInstance from the two class names. The base versions of both hooks do
 * nothing.
 */
package com.jalvedex.ads;

import android.app.Application;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.cache.StringUtils;

public class TapjoyWrapperBase implements PPYKeepClass {
    private static TapjoyWrapperBase instance = (TapjoyWrapperBase) StringUtils
            .newSubClassInstance("com.jalvedex.ads.TapjoyWrapper", "com.jalvedex.ads.TapjoyWrapperBase");

    public static void initialize(Application application) {
        instance.initInstance(application);
    }

    public static void destroy() {
        instance.destroyInstance();
    }

    protected void initInstance(Application application) {
    }

    protected void destroyInstance() {
    }
}
