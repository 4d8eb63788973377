/*
 * Routes image-upload results to a WebActivity in two ways. The fire methods look up the target
 * activity by id through AppNavigator on each call. startUploading instead stores one activity in
 * a static field, which the next onImageUploaded or onImageUploadFailed call notifies and then
 * drops. Exceptions thrown by the activity are logged, not propagated.
 */
package com.jalvedex.cache;

import com.jalvedex.web.WebActivity;

public final class ImageUploadListener {
   /**
    * Set by startUploading and cleared after the first result callback or by clear, so it holds at
    * most one pending activity.
    */
   private static WebActivity activity;

   private ImageUploadListener() {
   }

   public static void clear() {
      activity = null;
   }

   /**
    * Synchronized on the class, so fire calls from different threads reach activities one at a
    * time. A lookup that returns null makes the call do nothing.
    */
   public static synchronized void fireImageUploadFailed(int activityId, int uploadId) {
      try {
         WebActivity target;
         if((target = AppNavigator.findActivity(WebActivity.class, activityId)) != null) {
            target.onImageUploadFailed(uploadId);
         }
      } catch (Exception e) {
         Logger.e(e, "Failed to fireImageUploaded");
      }

   }

   public static synchronized void fireImageUploaded(int activityId, int uploadId, int imageId) {
      try {
         WebActivity target;
         if((target = AppNavigator.findActivity(WebActivity.class, activityId)) != null) {
            target.onImageUploaded(uploadId, imageId);
         }
      } catch (Exception e) {
         Logger.e(e, "Failed to fireImageUploaded");
      }

   }

   public static void onImageUploadFailed(int uploadId) {
      if(activity != null) {
         try {
            activity.onImageUploadFailed(uploadId);
         } catch (Exception e) {
            Logger.e(e, "Failed to invoke onImageUploadFailed");
         }
      }

      // Cleared even when no activity was set, so each startUploading gets at most one result
      // callback.
      activity = null;
   }

   public static void onImageUploaded(int uploadId, int imageId) {
      if(activity != null) {
         try {
            activity.onImageUploaded(uploadId, imageId);
         } catch (Exception e) {
            Logger.e(e, "Failed to invoke onImageUploaded");
         }
      }

      activity = null;
   }

   public static void startUploading(WebActivity uploadingActivity) {
      activity = uploadingActivity;
   }
}
