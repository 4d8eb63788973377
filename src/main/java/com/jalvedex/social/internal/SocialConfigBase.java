/*
 * Process-wide SDK settings, each held in a public static field that is read and written directly
 * with no accessors.
 */
package com.jalvedex.social.internal;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.cache.StringUtils;

public class SocialConfigBase implements PPYKeepClass {
    static {
        // Runs once, when this class is first initialized, and passes SocialConfig as the subclass
        // name and this class as the base.
        StringUtils.newSubClassInstance("com.jalvedex.social.internal.SocialConfig", "com.jalvedex.social.internal.SocialConfigBase");
    }

    public static int buildNumber = 181;
    /**
     * Has no initializer, so it stays null until something assigns it.
     */
    public static String apiKey;
    public static String appPackage = "com.jalvedex.socialsdk.new.lite";
    public static String sdkPackage = "com.jalvedex.socialsdk.new.lite";
    public static String regionName = "Global";

    public static String serverHost = "localhost";
    public static String serverUrl = "http://localhost:8080/";
    /** The China region's server, a setting like the two above. */
    public static String chinaServerHost = "localhost";
    public static String chinaServerUrl = "http://localhost:8080/";

    public static String analyticsTrackingId = "YOUR_ANALYTICS_TRACKING_ID";

}
