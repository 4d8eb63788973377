/*
 * Saves an image to the media store, then hands it to an external uploader activity through a SEND
 * intent. uploadToPicasa checks device support and uses a cached file directly when there is one.
 * Otherwise it downloads the image with a UrlRequest, tracked with its base URL and name in three
 * index-aligned lists. The callbacks run on the calling thread under the uploader's lock, and a
 * null insert result counts as failure.
 */
package com.jalvedex.cache;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.jalvedex.CacheManagerBase;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public final class PicasaUploader implements MainThreadListener, UrlRequest.RequestDelegate {
   private Context context;
   /**
    * Weak, so the uploader does not keep its listener alive; a collected listener stops getting
    * callbacks.
    */
   private WeakReference<PicasaUploader.PicasaUploadListener> delegateRef;
   /**
    * pendingRequests, requestUrls and requestNames are added and removed together under this
    * object's lock, keeping their indexes aligned.
    */
   private ArrayList<UrlRequest> pendingRequests = new ArrayList(4);
   private ArrayList<URL> requestUrls = new ArrayList(4);
   private ArrayList<String> requestNames = new ArrayList(4);

   public PicasaUploader(Context context) {
      this.context = context;
   }

   public final PicasaUploader.PicasaUploadListener getDelegate() {
      return this.delegateRef == null?null:this.delegateRef.get();
   }

   /**
    * Synchronized, so removals cannot interleave with uploadToPicasa adding entries. Requests not
    * in the list are ignored.
    */
   public final synchronized void requestFailed(UrlRequest request, int errorCode) {
      int index = this.pendingRequests.indexOf(request);
      if(index >= 0) {
         PicasaUploader.PicasaUploadListener listener = this.getDelegate();
         if(listener != null) {
            listener.onPhotoPicasa(request.getUrl(), this.requestUrls.get(index), this.requestNames.get(index), false);
         }

         this.pendingRequests.remove(index);
         this.requestUrls.remove(index);
         this.requestNames.remove(index);
      }
   }

   public final void requestFinished(UrlRequest request) {
      // The outer and inner blocks take the same monitor. Java monitors are reentrant, so neither
      // the nested block nor the call to the synchronized requestFailed blocks.
      synchronized(this) {
         byte[] data = request.getData();
         Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
         String inserted = MediaStore.Images.Media.insertImage(this.context.getContentResolver(), bitmap, "Title", "papaya");
         // A failed gallery insert (null) is reported as a failed upload.
         if(inserted == null) {
            // requestFailed also removes the entry from all three lists, so returning here leaves
            // no stale index.
            this.requestFailed(request, -1);
            return;
         }
         // The intent is sent before the listener hears of success.
         this.uploadtoPicasa(Uri.parse(inserted));
         synchronized(this) {
            int index = this.pendingRequests.indexOf(request);
            if(index >= 0) {
               PicasaUploader.PicasaUploadListener listener = this.getDelegate();
               if(listener != null) {
                  listener.onPhotoPicasa(request.getUrl(), this.requestUrls.get(index), this.requestNames.get(index), true);
               }

               this.pendingRequests.remove(index);
               this.requestUrls.remove(index);
               this.requestNames.remove(index);
            }
         }
      }
   }

   public final void setDelegate(PicasaUploader.PicasaUploadListener listener) {
      if(listener == null) {
         this.delegateRef = null;
      } else {
         this.delegateRef = new WeakReference(listener);
      }
   }

   /**
    * Returns 1 when a cached file was inserted and sent, and 0 when a download was queued. Returns
    * -1 for an empty uri, missing support (after a short toast), a failed insert, or a request
    * left without a URL.
    */
   public final int uploadToPicasa(String uri, URL baseUrl, String name) {
      if(uri != null && uri.length() != 0) {
         if(!CacheConfig.supportPicasa()) {
            ThreadUtils.showToast("Google Picasa is not supported on your device.", Toast.LENGTH_SHORT);
            return -1;
         } else {
            UrlRequest request;
            (request = new UrlRequest()).setDelegate(this);
            BinaryFile file;
            if((file = CacheManagerBase.getWebCache().fdFromPapayaUri(uri, baseUrl, request)) != null) {
               String inserted = MediaStore.Images.Media.insertImage(this.context.getContentResolver(), ThreadUtils.bitmapFromFD(file), "Title", "papaya");
               if(inserted == null) {
                  return -1;
               }
               this.uploadtoPicasa(Uri.parse(inserted));
               return 1;
            } else if(request.getUrl() != null) {
               synchronized(this) {
                  this.pendingRequests.add(request);
                  this.requestUrls.add(baseUrl);
                  this.requestNames.add(name);
               }

               // Started only after the lists are updated, so a fast callback can find the
               // request.
               request.start(true);
               return 0;
            } else {
               return -1;
            }
         }
      } else {
         return -1;
      }
   }

   /**
    * Puts the media store URI in the stream extra of a JPEG SEND intent aimed at one explicit
    * component, then launches it through AppNavigator.
    */
   public final void uploadtoPicasa(Uri uri) {
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("image/jpeg");
      intent.addFlags(1);
      intent.putExtra("android.intent.extra.STREAM", uri);
      intent.setComponent(new ComponentName("com.google.android.apps.uploader", "com.google.android.apps.uploader.picasa.PicasaSettingsActivity"));
      AppNavigator.startActivity(intent);
   }

   public interface PicasaUploadListener {
      void onPhotoPicasa(URL requestUrl, URL baseUrl, String name, boolean success);
   }
}
