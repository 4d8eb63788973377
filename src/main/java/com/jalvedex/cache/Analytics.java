/*
 * Static front for page-view and event tracking that passes calls to a single shared Tracker. The
 * class initializer picks the instance once, and initialize(Context) must run before tracking does
 * anything. Until then, or after destroy, the tracker is null and every tracking call silently
 * does nothing. Failures inside the tracker are logged and swallowed, so callers never see an
 * exception.
 */
package com.jalvedex.cache;

import android.content.Context;

import com.jalvedex.social.internal.SocialConfigBase;

public class Analytics {
   /**
    * On the wrapper-class path this stays null until resetTracker is called, because only the
    * fallback branch seeds it.
    */
   private static String trackerId;
   private static Tracker tracker;
   private static Analytics instance;

   static {
      // Runs once on class load, so the choice between the wrapper class and the plain instance is
      // fixed for the life of the process.
      instance = getInstance();
   }

   public static void destroy() {
      if (tracker != null) {
         try {
            // Sends pending hits before stopping, since a stopped tracker would drop them.
            dispatch();
            tracker.stop();
         } catch (Exception e) {
            Logger.w("Failed to stop tracker: " + e);
         }
      }

      // Cleared even when stop throws, so later tracking calls fall back to doing nothing.
      tracker = null;
   }

   public static void dispatch() {
      try {
         if (tracker != null) {
            tracker.dispatch();
         }
      } catch (Exception e) {
         Logger.w("Failed to dispatch:" + e);
      }
   }

   private static Analytics getInstance() {
      if (instance == null) {
         // The wrapper is created by reflection, so this code builds whether or not that class is
         // on the classpath.
         if (StringUtils.existClass("com.jalvedex.analytics.GATrackWrapper")) {
            instance = (Analytics) StringUtils.newInstance("com.jalvedex.analytics.GATrackWrapper");
         } else {
            trackerId = SocialConfigBase.analyticsTrackingId;
            instance = new Analytics();
         }
      }

      return instance;
   }

   public static void initialize(Context context) {
      instance.initSelf(context);
   }

   public static void resetGameTracker(String trackingId) {
   }

   public static void resetTracker(String trackingId) {
      // A null or empty id falls back to the configured default instead of clearing the id.
      if (trackingId != null && !trackingId.isEmpty()) {
         trackerId = trackingId;
      } else {
         trackerId = SocialConfigBase.analyticsTrackingId;
      }
   }

   public static void trackEvent(String pageName, String category, String action, int value) {
      if (tracker != null) {
         try {
            tracker.trackEvent(trackerId, pageName, category, action, value);
         } catch (Exception e) {
            Logger.w("Failed to track event:" + e);
         }
      }
   }

   public static void trackEventMenuSelect(int navigation, String menuText) {
   }

   public static void trackPageView(String pageUrl) {
      if (tracker != null) {
         try {
            tracker.trackPageView(trackerId, pageUrl);
         } catch (Exception e) {
            Logger.w("Failed to track page:" + e);
         }
      }
   }

   protected final void initSelf(Context context) {
      try {
         // The field is assigned before start, so if start or dispatch throws, the tracker stays
         // set but may not have started.
         tracker = Tracker.getInstance();
         tracker.start(30, context);
         tracker.dispatch();
      } catch (Exception e) {
         Logger.w(e, "Failed to enable google analytics");
      }
   }

   protected final void instanceTrackEventMenuSelect(int navigation, String menuText) {
   }
}
