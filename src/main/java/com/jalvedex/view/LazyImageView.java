package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.cache.AssetWebCache;
import com.jalvedex.cache.BinaryFile;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.cache.UrlRequest;

/**
 * An image view showing the image of a URL: a bundled or cached file at once, otherwise once it
 * is downloaded. Relative URLs are on the SDK's web server; papaya_cache_* URLs work as in pages.
 */
public class LazyImageView extends ImageView implements UrlRequest.RequestDelegate {
	private String imageUrl;
	private UrlRequest request;

	public LazyImageView(Context context) {
		super(context);
	}

	public LazyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String url) {
		// Detaching the previous request keeps a late result from replacing the image for the new
		// URL.
		if (request != null) {
			request.setDelegate(null);
			request = null;
		}
		imageUrl = url;
		AssetWebCache webCache = CacheManagerBase.getWebCache();
		// An empty URL or a missing cache keeps whatever image is shown now; nothing is cleared.
		if (StringUtils.isEmpty(url) || webCache == null) {
			return;
		}
		UrlRequest urlRequest = new UrlRequest();
		BinaryFile file = webCache.fdFromPapayaUri(url, PapayaConfigBase.defaultWebUrl, urlRequest);
		// A bundled or cached file is shown synchronously. Otherwise, if the URL resolves, the
		// in-memory bitmap cache is tried before downloading.
		if (file != null) {
			setImageBitmap(ThreadUtils.bitmapFromFD(file));
		} else if (urlRequest.getUrl() != null) {
			Bitmap cached = UrlRequest.getCachedBitmap(urlRequest.getUrl());
			if (cached != null) {
				setImageBitmap(cached);
			} else {
				request = urlRequest;
				urlRequest.setDelegate(this);
				urlRequest.start(false);
			}
		}
	}

	public void requestFinished(final UrlRequest finished) {
		final Bitmap bitmap = finished.getBitmap();
		ThreadUtils.runInHandlerThread(new Runnable() {
			public void run() {
				// Results for a request that was replaced or detached meanwhile are dropped. Only
				// the latest request may set the image.
				if (finished == request) {
					request = null;
					if (bitmap != null) {
						setImageBitmap(bitmap);
					}
				}
			}
		});
	}

	public void requestFailed(final UrlRequest failed, int errorCode) {
		ThreadUtils.runInHandlerThread(new Runnable() {
			public void run() {
				if (failed == request) {
					request = null;
				}
			}
		});
	}
}
