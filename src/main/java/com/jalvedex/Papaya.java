/*
 * Static entry point that starts and stops the app-wide services and hands out resources, the
 * session and messaging. initialize passes the context to the instance's initInstance, which runs
 * the utility, POTP and cache steps on the caller's thread, then post-initialisation, services and
 * third-party steps on an AsyncTask, and only then sets initialized. quit clears that flag and the
 * stored application at once and posts the teardown of the subsystems to ThreadUtils. The instance
 * is built from two class names, and its protected steps can be overridden by a subclass.
 */
package com.jalvedex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.jalvedex.ads.TapjoyWrapperBase;
import com.jalvedex.analytics.DurationTrackerBase;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.service.AppManager;
import com.jalvedex.cache.SessionManager;
import com.jalvedex.cache.TabBadgeValues;
import com.jalvedex.cache.DatabaseManager;
import com.jalvedex.cache.DataTable;
import com.jalvedex.cache.LoginManager;
import com.jalvedex.cache.PageCache;
import com.jalvedex.cache.AccountManager;
import com.jalvedex.cache.Holder;
import com.jalvedex.cache.LruBitmapCache;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.Logger;
import com.jalvedex.cache.AudioPlayer;
import com.jalvedex.cache.BillingProvider;
import com.jalvedex.cache.SessionHost;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.cache.Recorder;
import com.jalvedex.cache.ImageUploadListener;
import com.jalvedex.cache.PhotoResultHandler;
import com.jalvedex.cache.WebGameBridge;
import com.jalvedex.cache.CacheConfig;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.ControllerManager;
import com.jalvedex.cache.AppNavigator;
import com.jalvedex.cache.R;
import com.jalvedex.cache.Analytics;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;

import java.util.List;

public class Papaya
  implements PPYKeepClass
{
  private static Application application;
  private static SessionManager session;
  private static WebGameBridge webGameBridge;
  public static Recorder recorder;
  private static TabBadgeValues tabBadgeValues;
  /**
   * Built when the class loads, from the two class names passed; initialize, getApplicationContext
   * and the end of quit's teardown call through it.
   */
  private static Papaya instance = (Papaya)StringUtils.newSubClassInstance("com.jalvedex.Papaya_Sub", "com.jalvedex.Papaya");

  /**
   * initializing is true from the start of initInstance until the background step ends, and
   * initialized becomes true only then; either one blocks a second start.
   */
  private static volatile boolean initialized = false;
  private static volatile boolean initializing = false;
  public static SessionHost sessionHost = null;
  public static LoginManager loginManager = null;
  public static final DataTable dataTable = new DataTable();
  public static final Holder holder = new Holder();
  /**
   * Returned by getDrawable when a resource can't be loaded; getDrawable(String) compares against
   * this very object to detect the failure.
   */
  private static final ColorDrawable placeholderDrawable = new ColorDrawable(Color.RED);

  /**
   * 1x1 fallback from getBitmap; getBitmapDrawable checks identity with it to log a failed decode.
   */
  private static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
  /**
   * Bitmaps keyed by drawable name, filled by getBitmapDrawable.
   */
  private static final LruBitmapCache bitmapCache = new LruBitmapCache();

  public static boolean canInitialize(Context context)
  {
    // True when no application is stored (before initInstance or after quit) or when the context's
    // application is a different object; false once this same application has been stored.
    return application != context.getApplicationContext();
  }

  public static Application getApplicationContext() {
    return instance.getInstanceApplicationContext();
  }

  private static Bitmap getBitmap(int resId)
  {
    try {
      // With no application stored, or when decoding throws, the placeholder is returned.
      if (application != null)
        return BitmapFactory.decodeResource(application.getResources(), resId);
    }
    catch (Exception e) {
      Logger.e(e, "Failde to getBitmap: " + resId);
    }
    return placeholderBitmap;
  }

  public static BitmapDrawable getBitmapDrawable(String name) {
    // A failed lookup caches the placeholder too, so later calls for that name skip decoding and
    // log the error again each time; each call wraps the cached bitmap in a new drawable.
    Bitmap bitmap = bitmapCache.get(name);
    if (bitmap == null) {
      bitmap = getBitmap(R.drawableID(name));
      bitmapCache.put(name, bitmap);
    }
    if (bitmap == placeholderBitmap)
      Logger.e("Can't decode bitmap from resource: " + name);
    return new BitmapDrawable(bitmap);
  }

  public static Drawable getDrawable(int resId) {
    try {
      // With no application stored, or when the lookup throws, the placeholder is returned.
      if (application != null)
        return application.getResources().getDrawable(resId);
    }
    catch (Exception e) {
      Logger.e(e, "Failed to get drawable " + resId);
    }
    return placeholderDrawable;
  }

  public static Drawable getDrawable(String name)
  {
    Drawable drawable = getDrawable(R.drawableID(name));
    if (drawable == placeholderDrawable)
      Logger.e("Failed to get drawable: " + name);
    return drawable;
  }

  public static SessionManager getSession() {
    return session;
  }

  public static String getString(int resId) {
    try {
      // With no application stored the call throws and is caught, so the result is an empty string
      // rather than an exception.
      return application.getResources().getString(resId);
    }
    catch (Exception e) {
      Logger.e(e, "Failed to find string " + resId);
    }
    return "";
  }

  public static String getString(String name)
  {
    String value = getString(R.stringID(name));
    // An empty result is logged as a failure except for the name "plural"; a resource whose value
    // is empty is logged the same way.
    if ((StringUtils.isEmpty(value)) && (!"plural".equals(name)))
      Logger.e("Failed to get string: " + name);
    return value;
  }

  public static TabBadgeValues getTabBadgeValues() {
    return tabBadgeValues;
  }

  public static WebGameBridge getWebGameBridge() {
    return webGameBridge;
  }

  public static void initialize(Context context) {
    instance.initInstance(context);
  }

  public static boolean isInitialized() {
    return initialized;
  }

  private static void postInitialize() {
    PageCache.getInstance().sendUpdateRequest();
    CacheConfig.checkFreeSpace(application);
  }

  public static void quit() {
    // Cleared first, so isInitialized reports false while the posted teardown is still pending.
    initialized = false;

    DurationTrackerBase.getInstance().trackAppEnd();
    AudioPlayer.releaseSound();
    AppNavigator.hideAllOverlayDialogs();
    // From here the resource getters return placeholders or an empty string, and shareToFriend
    // does nothing.
    application = null;
    // The teardown runs later through ThreadUtils.post, in this order, with ThreadUtils itself
    // destroyed near the end after the other subsystems are cleared.
    ThreadUtils.post(new Runnable()
    {
      public final void run() {
        DurationTrackerBase.clear();
        AppNavigator.finishAllActivities();
        try
        {
          // A new SessionManager replaces the quit one so getSession keeps returning an object; if
          // quit throws, the error is logged and the old one stays.
          Papaya.session.quit();
          Papaya.session = new SessionManager();
        }
        catch (Exception e) {
          Logger.e(e, "Failed to saverms");
        }
        Papaya.sessionHost.close();
        // Sets the cache manager instance back to null, so the next initialize builds a fresh one.
        CacheManagerBase.destroy();
        ControllerManager.getInstance().clear();
        DatabaseManager.getInstance().clear();
        PageCache.getInstance().clear();
        NetUtils.clear();
        StringUtils.clear();

        ImageUploadListener.clear();
        PhotoResultHandler.clear();
        Papaya.webGameBridge.clear();
        AppNavigator.clear();
        TapjoyWrapperBase.destroy();
        ThreadUtils.destroy();
        ThreadUtils.forceClearBitmap();
        SocialInternalBase.getInstance().clear();
        PapayaConnection.getInstance().clear();
        // Subclass hook, empty here, runs last.
        Papaya.instance.cleanSelf();
      }
    });
  }

  public static void send(int command, Object... args) {
    // Dropped without notice while sessionHost is null, that is before initializePOTP has set it.
    if (sessionHost != null)
      sessionHost.send(command, args);
  }

  public static void send(List message)
  {
    if (sessionHost != null)
      sessionHost.send(message);
  }

  public static void shareToFriend(Context context, String chooserTitle, String subject, String text) {
    // Does nothing when no application is stored or text is null or empty; subject may be null.
    if ((application != null) && (text != null) && (!text.equals(""))) {
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      // Adds the new-task flag, to this intent and to the chooser that starts it, because the
      // given context may not be an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      intent.putExtra("android.intent.extra.SUBJECT", subject);
      intent.putExtra("android.intent.extra.TEXT", text);
      context.startActivity(Intent.createChooser(intent, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }

  protected void cleanSelf() {
  }

  protected Application getInstanceApplicationContext() {
    return application;
  }

  /**
   * Guarded by initialized and initializing, so repeated calls while either is set are ignored.
   * The flags are volatile but not locked, so calls racing on separate threads are not excluded.
   */
  protected void initInstance(Context context)
  {
    // Only the application context is kept, and the cast to Application below relies on it being
    // one.
    context = context.getApplicationContext();
    Logger.d("initialize papaya: %s, %s", new Object[] { Boolean.valueOf(initialized), Boolean.valueOf(initializing) });
    if ((!initialized) && (!initializing)) {
      // Set before any work so a second call during startup is ignored.
      initializing = true;

      DurationTrackerBase.getInstance().trackAppStart();
      DurationTrackerBase.getInstance().startTrack("client_initial");
      // Stored before the setup steps because each of them passes application on.
      application = (Application)context;
      PapayaConfigBase.setup(context);
      // stepStart is reset after each logged step so each figure covers only that step; without
      // debug logging no step timing is printed.
      long stepStart = System.currentTimeMillis();
      initializeUtils();
      if (Logger.debugEnabled) {
        Logger.d("time, initializeUtils, " + (System.currentTimeMillis() - stepStart));
        stepStart = System.currentTimeMillis();
      }
      initializePOTP();
      if (Logger.debugEnabled) {
        Logger.d("time, initializePOTP, " + (System.currentTimeMillis() - stepStart));
        stepStart = System.currentTimeMillis();
      }
      initializeCaches();
      if (Logger.debugEnabled) {
        Logger.d("time, initializeCaches, " + (System.currentTimeMillis() - stepStart));
        System.currentTimeMillis();
      }

      // The remaining steps run on a background thread.
      final Papaya papaya = this;
      // isInitialized stays false while these background steps run, even though initInstance has
      // already returned.
      new AsyncTask()
      {
        protected final Object doInBackground(Object[] params) {
          long startTime = System.currentTimeMillis();
          // Sends the page cache update request and checks free space with the stored application.
          Papaya.postInitialize();
          long stepStart;
          if (Logger.debugEnabled) {
            Logger.d("time, postInitialize, " + (System.currentTimeMillis() - startTime));
          }
          papaya.initializeServices();
          if (Logger.debugEnabled) {
            // Measured from startTime, so this figure includes the postInitialize time.
            Logger.d("time, initializeServices, " + (System.currentTimeMillis() - startTime));
            stepStart = System.currentTimeMillis();
          } else {
            stepStart = startTime;
          }
          papaya.initialize3rd();
          if (Logger.debugEnabled) {
            Logger.d("time, initialize3rd, " + (System.currentTimeMillis() - stepStart));
            System.currentTimeMillis();
          }
          // Measured from startTime, so the total covers only the three background steps, not the
          // ones run on the caller's thread.
          Logger.i("initialization time: %dms", new Object[] { Long.valueOf(System.currentTimeMillis() - startTime) });
          Logger.i("version: %d, source %s, lang %s", new Object[] { Integer.valueOf(SocialConfigBase.buildNumber), PapayaConfigBase.source, PapayaConfigBase.language });

          // initialized is set before initializing is cleared, so there is no moment when both are
          // false and a new call could start again.
          Papaya.initialized = true;
          Papaya.initializing = false;
          return null;
        } } .execute();
    }
  }

  /**
   * Runs last, on the background thread, after initializeServices.
   */
  protected void initialize3rd() {
    Analytics.initialize(application);

    BillingProvider.initialize(application);
    TapjoyWrapperBase.initialize(application);
    AccountManager.initialize(application);
  }

  protected void initializeCaches()
  {
    // Does nothing if a cache manager instance already exists.
    CacheManagerBase.initialize(application);
    PageCache.getInstance().initialize(application);
    DatabaseManager.getInstance().initialize(application);
    recorder = new Recorder();
  }

  protected void initializePOTP() {
    // Any failure is logged and rethrown as a RuntimeException, so initInstance stops before the
    // caches and the background steps.
    try {
      sessionHost = new SessionHost();
      loginManager = new LoginManager();
      session = new SessionManager();
      session.initialize();
      webGameBridge = WebGameBridge.getInstance();
      tabBadgeValues = new TabBadgeValues();
    } catch (Exception e) {
      Logger.e("Failed to start POTP thread: " + e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Runs on the background thread, right after postInitialize.
   */
  protected void initializeServices()
  {
    AudioPlayer.initialize(application);
    PPYReferralReceiver.sendReferrerReport(application);
    AppManager.initialize(application);
  }

  /**
   * Runs first on the caller's thread, before the session objects and caches are created.
   */
  protected void initializeUtils() {
    CacheConfig.initialize(application);

    ThreadUtils.initialize();
  }
}
