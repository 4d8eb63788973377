/*
 * Describes one network request and carries its response: URL, flags, post parameters, response
 * bytes or a file holding them, and a weakly held delegate. start hands the request to
 * Papaya.loginManager. On completion, fireRequestFinished first stores the response, then notifies
 * the delegate. Cacheable responses go to the web cache; others go to a key-value database named
 * by a __db_cache URL parameter. Responses marked __COMPOSITE__ are unwrapped in setData, and
 * their payload is dispatched to SocialInternalBase on the handler thread. Decoded bitmaps are
 * shared across requests in a static LruBitmapCache keyed by URL string.
 */
package com.jalvedex.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialInternalBase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlRequest {

	public static interface RequestDelegate {
		public void requestFinished(UrlRequest request);

		public void requestFailed(UrlRequest request, int errorCode);
	}

	/**
	 * Shared by every request, so a bitmap decoded once is reused by later requests for the same
	 * URL.
	 */
	private static LruBitmapCache bitmapCache = new LruBitmapCache(10);

	private int requestType = 0;
	private int connectionType = 0;
	protected boolean cacheable = false;
	public boolean requireSid = true;
	public boolean dispatchable = false;
	public int connectTimeout = -1;
	public int timeout = -1;
	public URL url;
	private byte[] data;
	private long dataLength;
	private File saveFile;
	/**
	 * Held weakly: a delegate referenced nowhere else may be collected, after which callbacks are
	 * silently skipped.
	 */
	private WeakReference<RequestDelegate> delegateRef;
	/**
	 * Each value pairs the caller's type code with the value; adding the same key again replaces
	 * the earlier entry.
	 */
	protected HashMap<String, Pair<Integer, Object>> postParams;

	public static Bitmap getCachedBitmap(String url) {
		return bitmapCache.get(url);
	}

	public static Bitmap getCachedBitmap(URL url) {
		return bitmapCache.get(url.toString());
	}

	/**
	 * Text without the marker passes through unchanged; otherwise the unwrapped original is
	 * returned, or null if parsing yields no JSON object.
	 */
	public static String getOriginalString(String text) {
		if (!text.contains("__COMPOSITE__")) {
			return text;
		} else {
			return parseCompositeString(text);
		}
	}

	/**
	 * Splits a composite response into the original body, which is returned, and the __PAYLOAD__
	 * array, which is handed to SocialInternalBase on the handler thread. A __COMPOSITE__ value of
	 * 1 means the payload is a single response; any other value means each element is one
	 * response.
	 */
	public static String parseCompositeString(String text) {
		String data = null;
		JSONObject json = NetUtils.parseJsonObject(text);
		if (json != null) {
			data = StringUtils.toString(NetUtils.getJsonObject(json, "__ORIGINAL__"), "");
			// On API level 8 and above, escaped slashes "\/" in the original are turned back into
			// "/".
			if (StringUtils.intValue(Build.VERSION.SDK, 0) >= 8) {
				data = data.replaceAll("\\\\/", "/");
			}
			final int composite = NetUtils.getJsonInt(json, "__COMPOSITE__");
			final JSONArray payload = NetUtils.getJsonArray(json, "__PAYLOAD__");
			ThreadUtils.runInHandlerThread(new Runnable() {
				public final void run() {
					if (composite == 1) {
						SocialInternalBase.getInstance().handleResponse(payload);
					} else {
						for (int j = 0; j < payload.length(); j++) {
							SocialInternalBase.getInstance().handleResponse(payload.optJSONArray(j));
						}
					}
				}
			});
		}
		return data;
	}

	public UrlRequest() {

	}

	public UrlRequest(URL url, boolean cacheable) {
		this.url = url;
		this.cacheable = cacheable;
	}

	public void addPostParam(String key, Object value, int type) {
		if (key == null || value == null)
			return;
		if (postParams == null)
			postParams = new HashMap<String, Pair<Integer, Object>>();
		postParams.put(key, new Pair<Integer, Object>(type, value));
	}

	public void addPostParam(String key, String value) {
		addPostParam(key, value, 0);
	}

	/**
	 * Clearing the delegate first means later fire calls notify nobody. Errors while removing the
	 * request are only logged.
	 */
	public void cancel() {
		this.setDelegate(null);
		try {
			Papaya.loginManager.removeRequest(this);
		} catch (Exception ex) {
			Logger.e(ex, "Failed to cancel request");
		}
	}

	private int getDBCacheIndex() {
		return url.toString().indexOf("__db_cache=");
	}

	public boolean isDBCache() {
		return (getDBCacheIndex() >= 0);
	}

	// parse: __db_cache={"name":..., "key":..., "life":...}
	public JSONObject getDBCacheJSON() throws DbCacheException {
		// Takes the text from just after the marker to the next '&' or the end, URL-decodes it and
		// parses it. For "...?a=1&__db_cache={"key":"k"}&b=2" the parsed text is {"key":"k"}. URLs
		// without the marker get an empty object. The object may also carry "scope", which
		// saveRequestToDB reads.
		final String param = "__db_cache=";
		JSONObject json;
		if (!isDBCache()) {
			json = new JSONObject();
		} else {
			try {
				int start = getDBCacheIndex();
				String urlString = url.toString();
				int end = urlString.indexOf('&', start);
				if (end == -1) {
					end = urlString.length();
				}
				String jsonStr = urlString.substring(start + param.length(), end);
				String decoded = Uri.decode(jsonStr);
				json = NetUtils.parseJsonObject(decoded);
			} catch (IndexOutOfBoundsException e) {
				throw new DbCacheException("Index out of bound when try to get json substring", e);
			}
		}
		return json;
	}

	public final class DbCacheException extends Exception {
		public DbCacheException(String message, Throwable throwable) {
			super(message, throwable);
		}
	}

	/**
	 * Stores the response text under the db_cache key, with a lifetime from the db_cache "life"
	 * field. If the response contains __life__, it is parsed as JSON and its own "life" field is
	 * used instead. A response containing __redirect__ saves null with life 0. Any failure is
	 * logged and nothing is stored.
	 */
	private void saveRequestToDB() {
		try {
			JSONObject dbcacheJSON = getDBCacheJSON();
			String content = StringUtils.utf8String(data, null);
			if (content != null) {
				// get a _life from db_cache json
				int life = dbcacheJSON.optInt("life", 0);
				if (content.contains("__life__")) {
					JSONObject getLifeJSON = NetUtils.parseJsonObject(content);
					life = getLifeJSON.optInt("life", 0);
				}
				KvDatabase db = DatabaseManager.getInstance().findDatabase(dbcacheJSON.optString("name", ""), dbcacheJSON.optInt("scope", 0));
				if (db != null) {
					if (content.contains("__redirect__")) {
						// clean up the cache
						db.kvSave(dbcacheJSON.optString("key"), null, 0);
					} else {
						db.kvSave(dbcacheJSON.optString("key"), content, life);
					}
				} else {
					Logger.d("db is null %s", dbcacheJSON);
				}
			} else {
				Logger.d("content is null");
			}
		} catch (Exception e) {
			Logger.w("failed to handle db cache: %s", e);
		}
	}

	/**
	 * Loads the stored web-cache copy of this URL through setData, so a dispatchable request also
	 * gets composite unwrapping; returns false when nothing is stored.
	 */
	public boolean findRequestInCache() {
		File cachedFile = CacheManagerBase.getWebCache().cachedFile(getUrl().toString(), true);
		if (cachedFile != null) {
			byte[] bytes = FileUtils.dataFromFile(cachedFile);
			setData(bytes);
			if (Logger.debugEnabled) {
				Logger.d("Cache hit: %s", getUrl().toString());
			}
			return true;
		}
		return false;
	}

	public void fireRequestFailed(final int errorCode) {
		final RequestDelegate delegate = getDelegate();
		if (delegate != null) {
			// MainThreadListener delegates must be called on the handler thread, so calls from
			// other threads are posted there; every other delegate is called on the current
			// thread.
			if (!ThreadUtils.isMainThread() && (delegate instanceof MainThreadListener)) {
				final UrlRequest request = this;
				ThreadUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						delegate.requestFailed(request, errorCode);
					}
				});
			} else {
				delegate.requestFailed(this, errorCode);
			}
		}
	}

	/**
	 * Saving runs on the calling thread before the delegate is notified, so the stored copy exists
	 * by the time requestFinished runs. The thread rule for the callback is the same as in
	 * fireRequestFailed.
	 */
	public void fireRequestFinished() {
		saveRequest();
		final RequestDelegate delegate = getDelegate();
		if (delegate != null) {
			if (!ThreadUtils.isMainThread() && (delegate instanceof MainThreadListener)) {
				final UrlRequest request = this;
				ThreadUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						delegate.requestFinished(request);
					}
				});
			} else {
				delegate.requestFinished(this);
			}
		}
	}

	/**
	 * Checks the shared cache first, then decodes getData and caches the result. Empty or
	 * undecodable data and any exception give null.
	 */
	public Bitmap getBitmap() {
		try {
			String key = getUrl().toString();
			Bitmap bitmap = bitmapCache.get(key);
			if (bitmap == null) {
				byte[] bytes = getData();
				if (bytes != null && bytes.length > 0) {
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					if (bitmap != null) {
						bitmapCache.put(key, bitmap);
					}
				}
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	public int getConnectionType() {
		return connectionType;
	}

	/**
	 * Reads saveFile the first time data is asked for and keeps the bytes, so later calls skip the
	 * file read.
	 */
	public byte[] getData() {
		if ((data == null) && (getSaveFile() != null)) {
			data = FileUtils.dataFromFile(getSaveFile());
		}
		return data;
	}

	public long getDataLength() {
		return dataLength;
	}

	public RequestDelegate getDelegate() {
		return delegateRef != null ? delegateRef.get() : null;
	}

	public int getRequestType() {
		return requestType;
	}

	public File getSaveFile() {
		return saveFile;
	}

	public URL getUrl() {
		return url;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public boolean isDispatchable() {
		return dispatchable;
	}

	public boolean isRequireSid() {
		return requireSid;
	}

	/**
	 * A zero-length response is only logged. Non-cacheable responses go to saveRequestToDB.
	 * Cacheable ones are written to the web cache under the URL string, unless a saveFile is set,
	 * in which case nothing is written here.
	 */
	private void saveRequest() {
		if (getDataLength() <= 0) {
			Logger.w("null data from %s", getUrl());
		} else {
			if (!isCacheable()) {
				saveRequestToDB();
			} else {
				if (getSaveFile() == null) {
					CacheManagerBase.getWebCache().saveBytesWithKey(getUrl().toString(), data);
				}
			}
		}
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	/**
	 * When the request is dispatchable and the text has the __COMPOSITE__ marker, data becomes the
	 * unwrapped original and dataLength follows it. If unwrapping gives null, the raw bytes stay.
	 */
	public void setData(byte[] data) {
		this.data = data;
		this.setDataLength(this.data == null ? 0 : this.data.length);
		// handle composite request here
		if (isDispatchable() && this.data != null) {
			String text = StringUtils.utf8String(this.data, "");
			if (text.contains("__COMPOSITE__")) {
				text = parseCompositeString(text);
				if (text != null) {
					this.data = StringUtils.getBytes(text);
					this.setDataLength(this.data.length);
				}
			}
		}
	}

	public void setDataLength(long dataLength) {
		this.dataLength = dataLength;
	}

	public void setDelegate(RequestDelegate delegate) {
		if (delegate == null) {
			delegateRef = null;
		} else {
			delegateRef = new WeakReference<RequestDelegate>(delegate);
		}
	}

	public void setDispatchable(boolean dispatchable) {
		this.dispatchable = dispatchable;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public void setRequireSid(boolean requireSid) {
		this.requireSid = requireSid;
	}

	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public void start(boolean insertFirst) {
		if (insertFirst) {
			Papaya.loginManager.insertRequest(this);
		} else {
			Papaya.loginManager.appendRequest(this);
		}
	}

	/**
	 * Shows only the URL path, leaving out host and query, so __db_cache parameters do not appear.
	 */
	@Override
	public String toString() {
		return "UrlRequest{" + "_url=" + ((null == url) ? null : url.getPath()) + ", _requestType=" + requestType + ", _connectionType=" + connectionType + ", _cacheable="
				+ cacheable + ", _requireSid=" + requireSid + ", _delegateRef=" + delegateRef + '}';
	}
}
