/*
 * Saves an image named by a URI into the device's media store. saveToPictures inserts a cached
 * file at once, or starts a UrlRequest and records it with its base URL and name in three parallel
 * lists. The request callbacks are posted with runInHandlerThread. Each finds the request's index,
 * reports to the weakly held listener, and removes that index from all three lists under the
 * saver's lock.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.jalvedex.CacheManagerBase;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public final class PhotoSaver implements UrlRequest.RequestDelegate {
   private Context context;
   /**
    * Weak, so the saver does not keep its listener alive; a collected listener simply stops
    * getting callbacks.
    */
   private WeakReference<PhotoSaver.PhotoSaveListener> delegateRef;
   /**
    * pendingRequests, requestUrls and requestNames stay index-aligned: entries are added and
    * removed together while holding this saver's lock.
    */
   private ArrayList<UrlRequest> pendingRequests = new ArrayList(4);
   private ArrayList<URL> requestUrls = new ArrayList(4);
   private ArrayList<String> requestNames = new ArrayList(4);

   public PhotoSaver(Context context) {
      this.context = context;
   }

   public final PhotoSaver.PhotoSaveListener getDelegate() {
      return this.delegateRef == null?null:this.delegateRef.get();
   }

   public final void requestFailed(final UrlRequest request, int errorCode) {
      final PhotoSaver saver = this;
      ThreadUtils.runInHandlerThread(new Runnable() {
         public final void run() {
            synchronized(saver) {
               int index = saver.pendingRequests.indexOf(request);
               // A request not in the list, either handled already or never queued, is ignored.
               if(index >= 0) {
                  PhotoSaver.PhotoSaveListener listener = PhotoSaver.this.getDelegate();
                  if(listener != null) {
                     listener.onPhotoSaved(request.getUrl(), saver.requestUrls.get(index), saver.requestNames.get(index), false);
                  }

                  saver.pendingRequests.remove(index);
                  saver.requestUrls.remove(index);
                  saver.requestNames.remove(index);
               }
            }

         }
      });
   }

   public final void requestFinished(final UrlRequest request) {
      final PhotoSaver saver = this;
      ThreadUtils.runInHandlerThread(new Runnable() {
         public final void run() {
            byte[] data = request.getData();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // The image is inserted before the lock is taken, and success is reported whatever
            // insertImage returns.
            MediaStore.Images.Media.insertImage(saver.context.getContentResolver(), bitmap, "Title", "papaya");
            synchronized(saver) {
               int index = saver.pendingRequests.indexOf(request);
               if(index >= 0) {
                  PhotoSaver.PhotoSaveListener listener = PhotoSaver.this.getDelegate();
                  if(listener != null) {
                     listener.onPhotoSaved(request.getUrl(), saver.requestUrls.get(index), saver.requestNames.get(index), true);
                  }

                  saver.pendingRequests.remove(index);
                  saver.requestUrls.remove(index);
                  saver.requestNames.remove(index);
               }

            }
         }
      });
   }

   /**
    * Returns 1 when the image came from the web cache and was inserted now, and 0 when a download
    * was queued and the result will arrive through the listener. Returns -1 for a null or empty
    * uri, or when fdFromPapayaUri neither found a file nor gave the request a URL.
    */
   public final int saveToPictures(String uri, URL baseUrl, String name) {
      if(uri != null && uri.length() != 0) {
         UrlRequest request;
         (request = new UrlRequest()).setDelegate(this);
         BinaryFile file;
         if((file = CacheManagerBase.getWebCache().fdFromPapayaUri(uri, baseUrl, request)) != null) {
            MediaStore.Images.Media.insertImage(this.context.getContentResolver(), ThreadUtils.bitmapFromFD(file), "Title", "papaya");
            return 1;
         } else if(request.getUrl() != null) {
            synchronized(this) {
               this.pendingRequests.add(request);
               this.requestUrls.add(baseUrl);
               this.requestNames.add(name);
            }

            // Started only after the lists are updated, so a fast callback can find the request.
            request.start(true);
            return 0;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   public final void setDelegate(PhotoSaver.PhotoSaveListener listener) {
      if(listener == null) {
         this.delegateRef = null;
      } else {
         this.delegateRef = new WeakReference(listener);
      }
   }

   public interface PhotoSaveListener {
      void onPhotoSaved(URL requestUrl, URL baseUrl, String name, boolean success);
   }
}
