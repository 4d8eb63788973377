/*
 * Callbacks a PageContentLoader's delegate receives when page content loads or fails.
 */
package com.jalvedex.cache;

public interface PageContentListener {
   void onPageContentLoadFailed(PageContentLoader loader);

   void onPageContentLoaded(PageContentLoader loader);
}
