/*
 * Holds the shared web cache and image version manager in static fields that the getters return,
 * null until initialize first runs. initialize builds one instance and calls its initInstance,
 * which picks a cache name by the configured social region, opens the web cache and makes the
 * version manager. destroySelf closes whichever of the two exist. clearCaches shows overlay dialog
 * 7 and clears the web cache on a new thread.
 */
package com.jalvedex;

import android.content.Context;

import com.jalvedex.cache.AppNavigator;
import com.jalvedex.cache.AssetWebCache;
import com.jalvedex.cache.ImageVersionManager;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialInternalBase;

/**
 * Static facade over a single instance chosen at runtime; clearCaches and destroy fail before
 * initialize has run and after destroy, which lets the next initialize make a new instance.
 */
public class CacheManagerBase
  implements PPYKeepClass
{
  protected static AssetWebCache webCache;
  private static ImageVersionManager imageVersion;
  private static CacheManagerBase instance = null;

  public static void clearCaches()
  {
    instance.instanceClearCaches();
  }

  public static void destroy() {
    instance.destroySelf();
    instance = null;
  }

  public static ImageVersionManager getImageVersion() {
    return imageVersion;
  }

  public static AssetWebCache getWebCache() {
    return webCache;
  }

  public static void initialize(Context context) {
    if (instance == null) {
      // Built from the two class names passed; later calls skip this while an instance exists, so
      // only the first context passed is used.
      instance = (CacheManagerBase)StringUtils.newSubClassInstance("com.jalvedex.CacheManager", "com.jalvedex.CacheManagerBase");
      instance.initInstance(context);
    }
  }

  protected void destroySelf() {
    if (webCache != null)
      webCache.close();
    if (imageVersion != null)
      imageVersion.close();
  }

  protected void initInstance(Context context) {
    String cacheName = "social_cache";
    // Region CHINA gives "social_cn_cache", any other region keeps "social_cache".
    if (SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA)
      cacheName = "social_cn_cache";
    webCache = new AssetWebCache(cacheName, context);
    webCache.initCache();
    imageVersion = new ImageVersionManager();
  }

  protected void instanceClearCaches() {
    // Shown before the thread starts and removed after clearCache returns on that thread, so the
    // overlay spans the whole clear while the caller returns at once.
    AppNavigator.showOverlayDialog(7);
    new Thread(new Runnable()
    {
      public final void run() {
        CacheManagerBase.webCache.clearCache();
        AppNavigator.removeOverlayDialog(7);
      }
    }).start();
  }
}
