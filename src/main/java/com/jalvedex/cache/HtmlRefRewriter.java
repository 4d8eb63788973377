package com.jalvedex.cache;

import com.jalvedex.CacheManagerBase;

import java.net.URL;

/**
 * Rewrites the papaya_cache_bundle://, papaya_cache_file:// and papaya_cdn_file:// references of a
 * page to what the web view can load: the bundled asset or cached file when there is one, the
 * remote URL otherwise.
 */
public final class HtmlRefRewriter {
	private static final String[] schemes = { "papaya_cache_bundle://", "papaya_cache_file://", "papaya_cdn_file://" };

	private HtmlRefRewriter() {
	}

	/**
	 * With fetchMissing set, a cacheable reference that is not yet local is downloaded into the web
	 * cache (with the session id when requireSid), so the next load finds it there.
	 */
	public static String createLocalRefHtml(String html, URL baseUrl, boolean fetchMissing, boolean requireSid) {
		if (html == null) {
			return null;
		}
		AssetWebCache webCache = CacheManagerBase.getWebCache();
		StringBuilder builder = new StringBuilder(html.length());
		int position = 0;
		while (true) {
			int start = -1;
			for (String scheme : schemes) {
				int index = html.indexOf(scheme, position);
				if (index != -1 && (start == -1 || index < start)) {
					start = index;
				}
			}
			if (start == -1) {
				break;
			}
			int end = start;
			while (end < html.length() && "\"'() \t\r\n<>".indexOf(html.charAt(end)) == -1) {
				end++;
			}
			String uri = html.substring(start, end);
			UrlRequest request = new UrlRequest();
			String local = webCache.contentUriFromPapayaUri(uri, baseUrl, request);
			builder.append(html, position, start);
			if (local != null) {
				builder.append(local);
			} else if (request.getUrl() != null) {
				builder.append(request.getUrl().toString());
				if (fetchMissing && request.isCacheable()) {
					request.setRequireSid(requireSid);
					request.start(false);
				}
			} else {
				builder.append(uri);
			}
			position = end;
		}
		builder.append(html, position, html.length());
		return builder.toString();
	}
}
