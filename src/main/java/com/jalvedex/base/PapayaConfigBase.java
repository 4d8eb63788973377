/*
 * Holds app-wide configuration in static fields and fills them in setup. Package, version and
 * label come from the PackageManager, language comes from the social config or the app's "lang"
 * resource, and source comes from the papaya.cfg asset. setup ends by calling changeHost on
 * configInstance, which is built at class load through StringUtils.newSubClassInstance, so its
 * changeHost is the one that runs. changeHost picks hosts, SDK package, API key and cf URL by SNS
 * region, then derives socialUrl and defaultWebUrl from webHost. These fields stay null or at
 * their defaults until setup has run.
 */
package com.jalvedex.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.Papaya;
import com.jalvedex.cache.FileUtils;
import com.jalvedex.cache.Logger;
import com.jalvedex.cache.R;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PapayaConfigBase implements PPYKeepClass {

    public static int defaultPoolSize = 4;

    public static String DEFAULT_HOST;

    public static int versionCode = 0;

    public static String versionName = null;

    public static String language;

    public static String source;

    public static CharSequence appLabel;

    public static boolean enabled = true;

    public static String packageName;

    public static String senderId = "YOUR_SENDER_ID";

    public static String facebookAppId = "YOUR_FACEBOOK_APP_ID";

    public static boolean pageCacheEnabled = true;

    public static boolean pageDbEnabled = true;

    public static int defaultLimit = 150;

    public static String webHost;

    public static URL defaultWebUrl;

    public static URL cfUrl;

    public static String socialVersion = "social_170";

    public static String socialUrl;

    public static String moreAppsPageKey = "static_moreapps";

    public static String platform = "android";

    /**
     * Built once when the class loads; setup reaches changeHost only through this object.
     */
    private static PapayaConfigBase configInstance = (PapayaConfigBase) StringUtils.newSubClassInstance(
            "com.jalvedex.base.PapayaConfig", "com.jalvedex.base.PapayaConfigBase");

    public static boolean autoSetupEnabled = true;

    public static void setup(Context context) {
        // R.setup runs first because the language and tab_apps lookups below resolve string ids
        // through R.stringID.
        R.setup(context);


        packageName = context.getPackageName();

        // Any failure in the package or language step is only logged. The fields not yet set keep
        // their earlier values, and the config file step still runs.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            appLabel = context.getPackageManager().getApplicationLabel(applicationInfo);

            String selectd = SocialInternalBase.getInstance().getSocialConfig().getPreferredLanguage();
            // "auto" takes the app's "lang" string resource for the current configuration; any
            // other preference is used as the language unchanged.
            if ("auto".equals(selectd))
                language = context.getResources().getString(R.stringID("lang"));
            else
                language = selectd;

            Logger.i("lang: setting %s, selected %s", selectd, language);

        } catch (Exception e) {
            Logger.e(e, "Failed to getApplicationInfo");
        }

        try {
            // The file is read through Papaya.getApplicationContext(), not the passed context.
            // source becomes null if the file has no "source" entry.
            InputStream is = Papaya.getApplicationContext().getAssets().open("papaya.cfg");
            Map<String, String> map = new HashMap<String, String>();
            FileUtils.mapFromStream(is, map);
            is.close();

            source = map.get("source");
            Logger.i("source %s", source);

        } catch (IOException e) {
            // Only an IOException lands here, and it sets source to "social".
            source = "social";
            Logger.w(e, "open asserts set.cfg !");
        }

        context.getString(R.stringID("tab_apps"));

        configInstance.changeHost(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion());

    }

    /**
     * Each branch sets sdkPackage, apiKey, DEFAULT_HOST, webHost and cfUrl. CHINA uses the china
     * hosts and appends ".cn" to appPackage; every other region uses the default hosts.
     */
    protected void changeHost(PPYSNSRegion region) {
        if (region == PPYSNSRegion.CHINA) {
            SocialConfigBase.sdkPackage = SocialConfigBase.appPackage + ".cn";
            SocialConfigBase.apiKey = "__ppy_secret_cn";

            DEFAULT_HOST = SocialConfigBase.chinaServerHost;
            webHost = SocialConfigBase.chinaServerUrl;
            try {
                cfUrl = new URL("http://cncf.service.example/");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        } else {
            SocialConfigBase.sdkPackage = SocialConfigBase.appPackage;
            SocialConfigBase.apiKey = "__ppy_secret";

            DEFAULT_HOST = SocialConfigBase.serverHost;
            webHost = SocialConfigBase.serverUrl;
            try {
                cfUrl = new URL("http://cf.service.example/");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        }
        // The two strings are joined as is, so a webHost of "h/" gives "h/social/". Without a
        // trailing slash, "social" would be glued onto the last segment.
        socialUrl = webHost + "social/";
        try {
            defaultWebUrl = new URL(socialUrl);
        } catch (Exception e) {
            Logger.e("invalid url string for default_web_url: %s", socialUrl);
        }

        // Concatenation with "" stores the region's region field as a string.
        SocialConfigBase.regionName = "" + region.region;
    }
}
