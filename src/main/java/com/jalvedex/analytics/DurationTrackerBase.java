/*
 * Hook for app and page timing analytics. Callers reach it through getInstance, which builds one
 * shared instance through StringUtils.newSubClassInstance on first use and keeps it until clear.
 * Every tracking method in this base is empty; only isRecordPage has behavior of its own.
 */
package com.jalvedex.analytics;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.social.SocialRegistrationActivity;

public class DurationTrackerBase implements PPYKeepClass {

    private static DurationTrackerBase instance = null;

    public static DurationTrackerBase getInstance() {
        // The instance is created lazily on the first call. After clear, the next call builds a
        // fresh one.
        if (instance == null)
            instance = (DurationTrackerBase) StringUtils.newSubClassInstance("com.jalvedex.analytics.DurationTracker",
                    "com.jalvedex.analytics.DurationTrackerBase");
        return instance;
    }

    public static void clear() {
        // clearSelf runs before the reference is dropped, so the instance can release its own
        // state. Calling clear before anything was created does nothing.
        if (instance != null) {
            instance.clearSelf();
            instance = null;
        }
    }

    protected void clearSelf() {
    }

    public void trackAppStart() {
    }

    public void trackAppEnd() {
    }

    public void setPageLoadMode(String url, boolean local) {

    }

    public void startPageParseTrack(String eventName) {
    }

    public void endPageParseTrack(String eventName) {
    }

    public void startLoadEvent(String url) {
    }

    public void startAjaxTrack(String eventName) {
    }

    public void endAjaxTrack(String eventName) {
    }

    public void startLocalPageLoadTrack(String eventName) {
    }

    public void startRemotePageLoadTrack(String eventName) {
    }

    public void endPageLoadTrack(String eventName) {
    }

    static public boolean isRecordPage(String url) {
        // A null url returns false without any comparison. The result is true only for an exact,
        // case-sensitive match with SocialRegistrationActivity.registerUrl or "static_home", so
        // "Static_home" gives false.
        return null != url && (url.equals(SocialRegistrationActivity.registerUrl) || url.equals("static_home"));
    }

    public void trackLoadCompleteEvent(String uri) {
    }

    public void trackWebParseEvent(String uri) {
    }

    public void dumpAllRecord() {
    }

    public void startTrack(String trackStr) {
    }

    public void endTrack(String trackStr) {
    }

}
