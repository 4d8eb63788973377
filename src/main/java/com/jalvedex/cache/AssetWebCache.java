/*
 * Resolves page resource URIs to one of three sources: files bundled in the APK assets, files in
 * the on-disk web cache, or a network request that fetches them. doInitCache loads the bundled
 * asset names into assetNames. Every bundle lookup checks that set after normalizeBundleUri maps a
 * URI to its "web-resources/" asset path. contentUriFromPapayaUri and fdFromPapayaUri dispatch on
 * the URI scheme and try the bundle and the cache in a scheme-specific order. When neither holds
 * the resource, they point the caller's UrlRequest at the resolved URL and mark it cacheable or
 * not. Cache store names are FileUtils.md5 of the key with the web host removed.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.net.Uri;

import com.jalvedex.base.PapayaConfigBase;

import java.io.File;
import java.net.URL;
import java.util.HashSet;

public final class AssetWebCache extends AbstractFileCache {

	/**
	 * Asset paths read from the bundled listing. bundleFilename compares normalized URIs against
	 * these entries exactly, so an entry only matches if it carries the "web-resources/" prefix.
	 * The set is empty until doInitCache runs.
	 */
	private HashSet<String> assetNames = new HashSet<String>(2000);

	/**
	 * Reads the asset listing into assetNames. Any failure is only printed, so bundle lookups miss
	 * for any name not loaded and callers fall back to the cache or the network.
	 */
	private void collectAssets() {
		try {
			String filename = "web-resources.lst";
			FileUtils.linesFromStream(context.getAssets().open(filename), assetNames);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True for bundled-asset URLs and web-cache content URIs, the two forms this class hands out;
	 * null gives false.
	 */
	public static boolean isContentUrl(String url) {
		return (url != null && (url.startsWith("file:///android_asset/") || url.startsWith(ContentUris.cacheUriPrefix)));
	}

	/**
	 * Maps a bundle-relative URI to its asset path by prefixing "web-resources/" and dropping "."
	 * and ".." segments. For example "../img/a.png" becomes "web-resources/img/a.png" and "a.png"
	 * becomes "web-resources/a.png".
	 */
	public static String normalizeBundleUri(String uri) {
		if (!uri.contains("/")) {
			return "web-resources/" + uri;
		} else {
			String[] parts = uri.split("/");
			// The builder from acquireStringBuilder is handed back through releaseStringBuilder,
			// whose result is the returned path.
			StringBuilder sb = StringUtils.acquireStringBuilder(uri.length());
			sb.append("web-resources").append('/');
			int l = parts.length;
			for (int i = 0; i < l; ++i) {
				String p = parts[i];
				if (p.equals("..") || p.equals(".")) {
					continue;
				}
				sb.append(p);
				if (i < l - 1) {
					sb.append('/');
				}
			}
			return StringUtils.releaseStringBuilder(sb);
		}
	}

	/**
	 * Rejects a cache-relative path when any segment, after URL decoding and trimming, is "..". It
	 * splits on both slash kinds, so "a/../b", "a\..\b" and the encoded "%2E%2E" form are all
	 * refused. Null is refused too, so callers may pass it for a URI that is not a cache URI.
	 */
	private static boolean isWithinCache(String relativePath) {
		if (relativePath == null) {
			return false;
		}
		String decoded = Uri.decode(relativePath);
		for (String part : decoded.split("[/\\\\]")) {
			if ("..".equals(part.trim())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops the configured web host prefix, so a full URL and its host-relative remainder give the
	 * same cache key.
	 */
	private static String stripHost(String url) {
		if (url.startsWith(PapayaConfigBase.webHost)) {
			url = url.substring(PapayaConfigBase.webHost.length());
		}
		return url;
	}

	public AssetWebCache(String name, Context context) {
		super(name, context);
	}

	private void setup() {
	}

	public final String bundleContentUri(String uri) {
		return bundleContentUri(uri, true);
	}

	/**
	 * The flag only decides whether a miss is logged; either way a miss returns null.
	 */
	public final String bundleContentUri(String uri, boolean validate) {
		String bundleFile = bundleFilename(uri, validate);
		return bundleFile != null ? "file:///android_asset/" + bundleFile : null;
	}

	/**
	 * Opens a bundled asset without logging a miss, and returns null when the name is not listed.
	 */
	public final BinaryFile bundleFD(String uri) {
		String bundleFile = bundleFilename(uri, false);
		return bundleFile != null ? new BinaryFile(bundleFile) : null;
	}

	/**
	 * Only the in-memory set is consulted, with no file access. The normalized path is returned
	 * when listed.
	 */
	public final String bundleFilename(String uri, boolean warn) {
		String finalUri = AssetWebCache.normalizeBundleUri(uri);
		if (assetNames.contains(finalUri)) {
			return finalUri;
		} else {
			if (warn)
				Logger.w("not found in bundle %s", uri);
			return null;
		}
	}

	/**
	 * Prefers the bundle over the cache, the reverse of cacheOrBundleContentUri; null when neither
	 * has the resource.
	 */
	public final String bundleOrCacheContentUri(String cacheUri, String bundleUri) {
		String res = bundleContentUri(bundleUri, false);
		if (res == null) {
			res = cacheContentUri(cacheUri);
		}
		return res;
	}

	/**
	 * Builds a content URI under cacheUriPrefix for an existing cache entry. A missing entry or
	 * any exception gives null.
	 */
	public final synchronized String cacheContentUri(String url) {
		try {
			File file = cachedFile(url, true);
			return file != null ? ContentUris.cacheUriPrefix + getUriPath(file) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Used by the cache_file and cdn_file schemes, so a cached copy wins over the bundled one.
	 */
	public final String cacheOrBundleContentUri(String cacheUri, String bundleUri) {
		String res = cacheContentUri(cacheUri);
		if (res == null)
			res = bundleContentUri(bundleUri, false);
		return res;
	}

	public final BinaryFile cacheOrBundleFD(String cacheUri, String bundleUri) {
		BinaryFile fd = cachedFD(cacheUri);
		if (fd == null)
			fd = bundleFD(bundleUri);
		return fd;
	}

	/**
	 * Returns only the cache file's name when it exists. Otherwise it returns the bundle asset
	 * path with its "web-resources/" prefix, or null.
	 */
	public final String cacheOrBundleFilename(String cacheUri, String bundleUri) {
		File file = cachedFile(cacheUri, false);
		return file != null && file.exists() ? file.getName() : bundleFilename(bundleUri, false);
	}

	public final synchronized BinaryFile cachedFD(String url) {
		try {
			File file = cachedFile(url, true);
			return file != null ? new BinaryFile(file) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * With shouldExists false, the cache path is returned even when nothing is stored there;
	 * saveCacheWebFile relies on this to get a write target. Errors are logged and give null. The
	 * synchronized methods here all lock this instance, and their nested calls into cachedFile
	 * reenter the same lock.
	 */
	public final synchronized File cachedFile(String url, boolean shouldExists) {
		try {
			File file = getCacheFile(url);
			if (shouldExists && !file.exists()) {
				return null;
			}
			return file;
		} catch (Exception e) {
			Logger.e(e, "Failed to invoke cachedFile");
			return null;
		}
	}

	public final String contentUriFromPapayaUri(String uriStr, URL baseUrl, UrlRequest request) {
		String bundleUri = null;
		int i = uriStr.indexOf("://");
		if (i == -1) {
			URL resolved = NetUtils.createURL(uriStr, baseUrl);
			if (resolved != null) {
				if (request != null) {
					request.setUrl(resolved);
					request.setCacheable(false);
				}
			} else {
				Logger.w("malformed url %s, base %s", uriStr, baseUrl);
			}
		} else {
			String scheme = uriStr.substring(0, i);
			String url = uriStr.substring(i + 3);
			// Bundle only: a miss falls back to the network without caching the response.
			if ("papaya_cache_bundle".equals(scheme)) {
				bundleUri = bundleContentUri(url);
				if (bundleUri == null) {
					URL resolved = NetUtils.createURL(url, baseUrl);
					if (resolved != null) {
						if (request != null) {
							request.setUrl(resolved);
							request.setCacheable(false);
						}
					} else {
						Logger.w("malformed url %s, base %s", url, baseUrl);
					}
				}
			} else if ("papaya_cache_file".equals(scheme)) {
				URL resolved = NetUtils.createURL(url, baseUrl);
				if (resolved != null) {
					String fullUrl = resolved.toString();
					bundleUri = cacheOrBundleContentUri(fullUrl, url);
					if (bundleUri == null && request != null) {
						request.setUrl(resolved);
						request.setCacheable(true);
					}
				} else {
					Logger.w("malformed url %s, base %s", url, baseUrl);
				}
			} else if ("papaya_cdn_file".equals(scheme)) {
				URL resolved = NetUtils.createURL(url, PapayaConfigBase.cfUrl);
				if (resolved != null) {
					String fullUrl = resolved.toString();
					bundleUri = cacheOrBundleContentUri(fullUrl, url);
					if (bundleUri == null && request != null) {
						request.setUrl(resolved);
						request.setCacheable(true);
					}
				} else {
					Logger.w("malformed url %s, base %s", url, baseUrl);
				}
			} else {
				Logger.w("unsupported scheme %s, %s", scheme, uriStr);
			}
		}
		return bundleUri;
	}

	@Override
	protected final void doClose() {
	}

	/**
	 * Initialization only loads the asset listing and reports success even when that load failed.
	 */
	@Override
	protected final boolean doInitCache() {
		collectAssets();
		return true;
	}

	/**
	 * Opens the resource behind a URL this class produced. Asset URLs map to the name after the
	 * prefix, and cache URLs map to getRelativeFile of the path when isWithinCache accepts it.
	 * Other forms and null give null. The cache file's existence is not checked here.
	 */
	public final BinaryFile fdFromContentUrl(String contentUrl) {
		BinaryFile fd = null;
		if (contentUrl != null) {
			if (contentUrl.startsWith("file:///android_asset/")) {
				fd = new BinaryFile(contentUrl.substring("file:///android_asset/".length()));
			} else if (contentUrl.startsWith(ContentUris.cacheUriPrefix)) {
				String relativePath = contentUrl.substring(ContentUris.cacheUriPrefix.length());
				if (isWithinCache(relativePath)) {
					File cacheFile = getRelativeFile(relativePath);
					fd = new BinaryFile(cacheFile);
				} else {
					Logger.w("invalid cache path %s", contentUrl);
				}
			}
		}
		return fd;
	}

	/**
	 * Like contentUriFromPapayaUri but returns a BinaryFile, and it also accepts http, content and
	 * asset URLs. Null means the caller must load through request, or that the URI was refused or
	 * unsupported.
	 */
	public final BinaryFile fdFromPapayaUri(String uriStr, URL baseUrl, UrlRequest request) {
		BinaryFile fd = null;
		int i = uriStr.indexOf("://");
		if (i == -1) {
			URL url = NetUtils.createURL(uriStr, baseUrl);
			if (url != null) {
				if (request != null) {
					request.setUrl(url);
					request.setCacheable(false);
				}
			} else {
				Logger.w("malformed url %s, base %s", uriStr, baseUrl);
			}

			return null;
		} else {
			String scheme = uriStr.substring(0, i);
			String url = uriStr.substring(i + 3);
			if ("papaya_cache_bundle".equals(scheme)) {
				fd = bundleFD(url);
				if (fd == null) {
					URL resolved = NetUtils.createURL(url, baseUrl);
					if (resolved != null) {
						if (request != null) {
							request.setUrl(resolved);
							request.setCacheable(false);
						}
					} else {
						Logger.w("malformed url %s, base %s", url, baseUrl);
					}
				}

			} else if ("papaya_cache_file".equals(scheme)) {
				URL resolved = NetUtils.createURL(url, baseUrl);
				if (resolved != null) {
					fd = cacheOrBundleFD(resolved.toString(), url);
					if (fd == null && request != null) {
						request.setUrl(resolved);
						request.setCacheable(true);
					}
				} else {
					Logger.w("malformed url %s, base %s", url, baseUrl);
				}

			} else if ("papaya_cdn_file".equals(scheme)) {
				URL resolved = NetUtils.createURL(url, PapayaConfigBase.cfUrl);
				if (resolved != null) {
					fd = cacheOrBundleFD(resolved.toString(), url);
					if (fd == null && request != null) {
						request.setUrl(resolved);
						request.setCacheable(true);
					}
				} else {
					Logger.w("malformed url %s, base %s", url, baseUrl);
				}

			} else if ("http".equals(scheme)) {
				if (request != null) {
					URL resolved = NetUtils.createURL(uriStr, baseUrl);
					request.setUrl(resolved);
				}

			} else if ("content".equals(scheme)) {
				// Only URIs starting with cacheUriPrefix name a cache file; others are refused.
				String relativePath = uriStr.startsWith(ContentUris.cacheUriPrefix) ? uriStr.substring(ContentUris.cacheUriPrefix.length()) : null;
				if (!isWithinCache(relativePath)) {
					Logger.w("invalid cache path %s", uriStr);
					return null;
				}
				File cacheFile = getRelativeFile(relativePath);
				// Unlike fdFromContentUrl, a missing cache file gives null instead of a
				// BinaryFile.
				if (!cacheFile.exists()) {
					Logger.w("cache file doesn't exist %s", cacheFile);
				} else {
					fd = new BinaryFile(cacheFile);
				}

			} else if (uriStr.startsWith("file:///android_asset/")) {
				fd = new BinaryFile(uriStr.substring("file:///android_asset/".length()));

			} else {
				Logger.w("unsupported scheme %s, %s", scheme, uriStr);
			}
		}

		return fd;
	}

	/**
	 * Takes the asset path exactly as listed, without the normalization bundleFilename applies.
	 */
	@Override
	public final boolean isInAssets(String filename) {
		return assetNames.contains(filename);
	}

	/**
	 * Keys equal after stripHost share one store name, so the host-qualified and host-relative
	 * forms of a URL hit the same entry.
	 */
	@Override
	protected final String keyToStoreName(String key) {
		return FileUtils.md5(stripHost(key));
	}

	public final String relativeUriFromPapayaUri(String uriStr) {
		int i = uriStr.indexOf("://");
		if (i == -1) {
			return uriStr;
		} else {
			return uriStr.substring(i + 3);
		}
	}

	/**
	 * Writes to the cache path for identifier whether or not an entry exists. Failures are only
	 * logged, so callers get no signal.
	 */
	public final synchronized void saveCacheWebFile(String identifier, byte[] data) {
		try {
			File file = cachedFile(identifier, false);
			FileUtils.writeBytesToFile(file, data);
		} catch (Exception e) {
			Logger.e(e, "Failed to saveCacheWebFile");
		}
	}
}
