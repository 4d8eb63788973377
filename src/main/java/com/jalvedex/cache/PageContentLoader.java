/*
 * Loads a page's text from PageCache or over the network, then expands its include markers before
 * telling the delegate. start uses a cached copy for "/static_" paths, or issues a UrlRequest
 * whose PageLoadListener stores the body. analyzePageContent then splits the text into plain
 * strings and include slots, filling each include from the cache or queuing an IncludeRequest
 * through the login manager. SegmentListener swaps each finished include into its slot. Once
 * pendingIncludes is empty, combineSegments joins the strings and notifies onPageContentLoaded.
 */
package com.jalvedex.cache;

import android.net.Uri;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.DurationTrackerBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.SocialConfigBase;

import java.net.URL;
import java.util.ArrayList;

public final class PageContentLoader extends PageLoaderBase<PageContentListener> {
   private URL url;
   private boolean requireSid;
   /**
    * Mixes String pieces and IncludeRequest placeholders in page order. combineSegments casts
    * every element to String, so it may run only after each placeholder is replaced or removed.
    */
   private ArrayList segments;
   /**
    * Includes still loading; also the lock both SegmentListener callbacks hold while editing
    * segments.
    */
   private ArrayList<UrlRequest> pendingIncludes;
   private UrlRequest pendingRequest;
   private String pageName;
   private String pageContent;
   private SegmentListener segmentListener;
   private PageLoadListener loadListener;

   /**
    * Adds the ".zh_CN" suffix only when the configured language equals "zh_CN": for example
    * "static_home" becomes "static_home.zh_CN". Any other language leaves the name unchanged.
    */
   public static String appendLang(String name) {
      return "zh_CN".equals(PapayaConfigBase.language)?name + ".zh_CN":name;
   }

   public PageContentLoader(URL url, boolean requireSid) {
      this.url = url;
      this.requireSid = requireSid;
   }

   // Splits the page into plain text segments and <!---include("name")--> segments.
   protected final void analyzePageContent() {
      if(this.pageContent != null) {
         this.segments = new ArrayList();
         this.pendingIncludes = new ArrayList();
         this.segmentListener = new PageContentLoader.SegmentListener();
         PageCache cache = PageCache.getInstance();
         boolean failed = false;
         int position = 0;
         int start;

         do {
            // Example: for "A<!---include("x")-->B" the loop adds "A", then the cached or
            // requested include for "x" after appendLang. position then moves past the marker, so
            // "B" is added after the loop.
            start = this.pageContent.indexOf("<!---include(\"", position);
            if(start != -1) {
               int end = this.pageContent.indexOf("\")-->", start);
               if(end != -1) {
                  // The name is the text between the opening marker and the closing quote and
                  // parenthesis.
                  String name = appendLang(this.pageContent.substring(start + "<!---include(\"".length(), end));
                  this.segments.add(this.pageContent.substring(position, start));
                  position = end + "\")-->".length();
                  String content;
                  // A cached include is inlined at once. Otherwise the IncludeRequest object
                  // itself holds the slot, so SegmentListener can find it with indexOf and replace
                  // it.
                  if((content = cache.newPageContent(name, true)) != null) {
                     this.segments.add(content);
                  } else {
                     PageContentLoader.IncludeRequest request = new PageContentLoader.IncludeRequest(name);
                     request.setDelegate(this.segmentListener);
                     request.setRequireSid(this.requireSid);
                     this.segments.add(request);
                     this.pendingIncludes.add(request);
                  }
               } else {
                  // A marker without its closing quote is skipped up to the next "-->", the text
                  // before it kept. With no "-->" left, scanning stops and the rest from position
                  // on is kept as plain text.
                  int commentEnd = this.pageContent.indexOf("-->", start);
                  if(commentEnd != -1) {
                     this.segments.add(this.pageContent.substring(position, start));
                     position = commentEnd + "-->".length();
                  } else {
                     failed = true;
                  }
               }
            }
         } while(start != -1 && !failed);

         if(failed) {
            Logger.e("Failed to parse include syntax: " + this.url);
         }

         // position stays 0 only when no marker was consumed, so the whole text becomes one
         // segment. A marker that ends the text leaves position equal to the length, so nothing
         // more is added.
         if(position == 0) {
            this.segments.add(this.pageContent);
         } else if(position < this.pageContent.length()) {
            String rest = this.pageContent.substring(position, this.pageContent.length());
            this.segments.add(rest);
         }

         // With every include cached, the page is combined right away. Otherwise the requests go
         // to the login manager, and combining waits for SegmentListener.
         if(this.pendingIncludes.isEmpty()) {
            this.combineSegments();
         } else {
            Papaya.loginManager.insertRequests(this.pendingIncludes);
         }

      }
   }

   public final void cancel() {
   }

   /**
    * Only logs while includes are pending. It sums the segment lengths first to size the pooled
    * builder, and a single segment is reused without copying.
    */
   protected final void combineSegments() {
      if(this.pendingIncludes.isEmpty()) {
         if(this.segments.size() == 1) {
            this.pageContent = (String)this.segments.get(0);
         } else {
            int length = 0;

            for(int i = 0; i < this.segments.size(); ++i) {
               length += ((String)this.segments.get(i)).length();
            }

            StringBuilder builder = StringUtils.acquireStringBuilder(length);

            for(int i = 0; i < this.segments.size(); ++i) {
               String segment = (String)this.segments.get(i);
               builder.append(segment);
            }

            this.pageContent = StringUtils.releaseStringBuilder(builder);
         }

         // Off the main thread, the call is posted with runInHandlerThread. The delegate is read
         // when the post runs, so a delegate cleared in between is not called.
         if(ThreadUtils.isMainThread()) {
            PageContentListener listener = this.getDelegate();
            if(listener != null) {
               listener.onPageContentLoaded(this);
            }
         } else {
            PageContentLoader loader = this;
            ThreadUtils.runInHandlerThread(new Runnable() {
               public final void run() {
                  PageContentListener listener = loader.getDelegate();
                  if(listener != null) {
                     listener.onPageContentLoaded(loader);
                  }

               }
            });
         }

      } else {
         Logger.w("segment requests are not empty: " + this.pendingIncludes);
      }
   }

   public final String getPageContent() {
      return this.pageContent;
   }

   public final String getPageName() {
      return this.pageName;
   }

   public final URL getRedirectUrl() {
      return null;
   }

   public final URL getUrl() {
      return this.url;
   }

   protected final void parseRequires() {
   }

   /**
    * Does nothing if content is already set or a request is in flight, so repeated calls do not
    * start a second load.
    */
   public final void start() {
      DurationTrackerBase.getInstance().endTrack("client_firedatachange");
      if(this.pageContent == null && this.pendingRequest == null) {
         String path = this.url.getPath();
         int index;
         // Only paths containing "/static_" get a page name. For example, "/web/static_home"
         // yields "static_home" (index + 1 skips the slash), which passes through appendLang and
         // is looked up in PageCache when caching is enabled.
         if((index = path.indexOf("/static_")) != -1) {
            String name = path.substring(index + 1);
            this.pageName = appendLang(name);
            if(PapayaConfigBase.pageCacheEnabled) {
               this.pageContent = PageCache.getInstance().newPageContent(this.pageName, true);
            }
         }

         if(this.pageContent == null) {
            // For tracked pages, the duration tracker records whether the load is remote or local
            // before loading begins.
            if(DurationTrackerBase.isRecordPage(this.pageName)) {
               DurationTrackerBase.getInstance().startLoadEvent(this.pageName);
               DurationTrackerBase.getInstance().setPageLoadMode(this.pageName, true);
            }

            DurationTrackerBase.getInstance().startRemotePageLoadTrack(this.pageName);
            String encodedName = Uri.encode(this.pageName);
            // A named page is fetched from the misc/page endpoint with the encoded name, package,
            // build number, platform and language; d is passed as 0.
            if(!StringUtils.isEmpty(this.pageName)) {
               String query = StringUtils.format("misc/page?name=%s&identifier=%s&version=%d&m=%s&d=%d&lang=%s", new Object[]{encodedName, SocialConfigBase.sdkPackage, Integer.valueOf(SocialConfigBase.buildNumber), PapayaConfigBase.platform, Integer.valueOf(0), PapayaConfigBase.language});
               URL pageUrl;
               if((pageUrl = NetUtils.createURL(query)) != null) {
                  this.pendingRequest = new UrlRequest(pageUrl, false);
               } else {
                  Logger.e("page url is null " + this.pageName);
               }
            }

            // Falls back to the loader's own URL when there is no page name or createURL returned
            // null.
            if(this.pendingRequest == null) {
               this.pendingRequest = new UrlRequest(this.url, false);
            }

            this.pendingRequest.setRequireSid(this.requireSid);
            this.loadListener = new PageContentLoader.PageLoadListener();
            this.pendingRequest.setDelegate(this.loadListener);
            this.pendingRequest.start(true);
         } else {
            if(DurationTrackerBase.isRecordPage(this.pageName)) {
               DurationTrackerBase.getInstance().startLoadEvent(this.pageName);
               DurationTrackerBase.getInstance().setPageLoadMode(this.pageName, false);
            }

            DurationTrackerBase.getInstance().startLocalPageLoadTrack(this.pageName);
            this.analyzePageContent();
         }

      }
   }

   /**
    * Request for one include by its language-suffixed name. name is kept so the listener can cache
    * the body under it. If createURL fails, the error is logged and the URL is still set, as null.
    */
   static final class IncludeRequest extends UrlRequest {
      String name;

      public IncludeRequest(String name) {
         this.name = name;
         String encodedName = Uri.encode(name);
         String query = StringUtils.format("misc/include?name=%s&identifier=%s&version=%d&m=%s&d=%d&lang=%s", new Object[]{encodedName, SocialConfigBase.sdkPackage, Integer.valueOf(SocialConfigBase.buildNumber), PapayaConfigBase.platform, Integer.valueOf(0), PapayaConfigBase.language});
         URL includeUrl;
         if((includeUrl = NetUtils.createURL(query)) == null) {
            Logger.e("invalid include URL: " + name);
         }

         this.setUrl(includeUrl);
         this.setCacheable(false);
      }
   }

   final class PageLoadListener implements UrlRequest.RequestDelegate {
      private PageLoadListener() {
      }

      PageLoadListener(byte unused) {
         this();
      }

      /**
       * Clears the in-flight request so start could run again. It tries newPageContent with false,
       * unlike the true used in start, and analyzes a non-empty result like a downloaded page.
       */
      public final void requestFailed(UrlRequest request, int errorCode) {
         PageContentLoader.this.pendingRequest = null;
         PageContentLoader.this.loadListener = null;
         PageContentLoader.this.pageContent = PageCache.getInstance().newPageContent(PageContentLoader.this.pageName, false);
         if(StringUtils.isEmpty(PageContentLoader.this.pageContent)) {
            PageContentLoader.PageLoadListener listener = this;
            // The failure is posted through runInHandlerThread, and the delegate is looked up only
            // when the post runs.
            ThreadUtils.runInHandlerThread(new Runnable() {
               public final void run() {
                  PageContentListener delegate = listener.getLoader().getDelegate();
                  if(delegate != null) {
                     delegate.onPageContentLoadFailed(listener.getLoader());
                  }

               }
            });
         } else {
            PageContentLoader.this.analyzePageContent();
         }

      }

      public final void requestFinished(UrlRequest request) {
         PageContentLoader.this.pendingRequest = null;
         PageContentLoader.this.loadListener = null;
         PageContentLoader.this.pageContent = StringUtils.utf8String(request.getData(), (String)null);
         // Saves to the cache only when the page name has the "static_" prefix, the same names
         // start builds from "/static_" paths, and only when the body is non-empty.
         if(PapayaConfigBase.pageCacheEnabled && PageContentLoader.this.pageName != null && PageContentLoader.this.pageName.startsWith("static_") && !StringUtils.isEmpty(PageContentLoader.this.pageContent)) {
            PageCache.getInstance().savePage(PageContentLoader.this.pageName, PageContentLoader.this.pageContent);
         }

         PageContentLoader.this.analyzePageContent();
      }

      final PageContentLoader getLoader() {
         return PageContentLoader.this;
      }
   }

   final class SegmentListener implements UrlRequest.RequestDelegate {
      private PageContentLoader owner;

      private SegmentListener() {
         this.owner = PageContentLoader.this;
      }

      SegmentListener(byte unused) {
         this();
      }

      /**
       * Removes the include from pending first, so the empty check below can trigger combining.
       * The slot gets a copy from newPageContent(name, false) if one is non-empty; otherwise the
       * slot is dropped from segments.
       */
      public final void requestFailed(UrlRequest request, int errorCode) {
         synchronized(this.owner.pendingIncludes) {
            // A null request skips the bookkeeping but still triggers combining if nothing is
            // pending.
            if(request != null) {
               PageContentLoader.IncludeRequest include = (PageContentLoader.IncludeRequest)request;
               this.owner.pendingIncludes.remove(include);
               // If the slot cannot be found, the include still counts as done because it was
               // already removed from pendingIncludes.
               int index = this.owner.segments.indexOf(include);
               if(index != -1) {
                  String content = PageCache.getInstance().newPageContent(include.name, false);
                  if(StringUtils.isEmpty(content)) {
                     this.owner.segments.remove(include);
                  } else {
                     this.owner.segments.set(index, content);
                  }
               } else {
                  Logger.w("Can\'t find segment: " + include);
               }

               Logger.w("Failed to load include segment: " + include.getUrl());
            }

            if(this.owner.pendingIncludes.isEmpty()) {
               this.owner.combineSegments();
            }

         }
      }

      public final void requestFinished(UrlRequest request) {
         synchronized(this.owner.pendingIncludes) {
            if(request != null) {
               PageContentLoader.IncludeRequest include = (PageContentLoader.IncludeRequest)request;
               this.owner.pendingIncludes.remove(include);
               int index = this.owner.segments.indexOf(include);
               if(index != -1) {
                  // Empty bodies are not cached, but they still fill the slot.
                  String content = StringUtils.utf8String(request.getData(), "");
                  if(PapayaConfigBase.pageCacheEnabled && !StringUtils.isEmpty(content)) {
                     PageCache.getInstance().savePage(include.name, content);
                  }

                  this.owner.segments.set(index, content);
               } else {
                  Logger.w("Can\'t find segment: " + include);
               }
            }

            if(this.owner.pendingIncludes.isEmpty()) {
               this.owner.combineSegments();
            }

         }
      }
   }
}
