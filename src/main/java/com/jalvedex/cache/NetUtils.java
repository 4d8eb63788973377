package com.jalvedex.cache;

import android.net.Uri;
import android.util.LruCache;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetUtils {
    private static final byte[] encryptKey;
    private static final byte[] decryptKey;
    private static final FileUtils.Cipher encryptor;
    private static final FileUtils.Cipher decryptor;
    private static final LruCache<String, URL> urlCache;

    private NetUtils() {
    }

    static {
        encryptKey = new byte[8];
        decryptKey = new byte[8];
        for (int i = 0; i < 8; ++i) {
            encryptKey[i] = '\u0000';
            decryptKey[i] = '\u0000';
        }
        encryptor = new FileUtils.Cipher("papaya social 1.5", encryptKey, 1);
        decryptor = new FileUtils.Cipher("papaya social 1.5", decryptKey, 1);
        urlCache = new LruCache<String, URL>(100);
    }

    public static void addSignatureHeaders(URLConnection urlConnection) {
        if (urlConnection != null) {
            String s = Integer.toHexString(StringUtils.random.nextInt()) + Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(PapayaConnection.getInstance().getUID());
            urlConnection.setRequestProperty("nonce", s);
            urlConnection.setRequestProperty("signature", FileUtils.md5(s + "_" + SocialInternalBase.getInstance().getApiKey() + "_papayasocial"));
        }
    }

    public static void clear() {
        urlCache.evictAll();
    }

    public static String compositeUrl(String s, Map<String, Object> map) {
        int i = 0;
        StringBuilder localStringBuilder = StringUtils.acquireStringBuilder(s.length());
        localStringBuilder.append(s);
        if ((map != null) && (!map.isEmpty())) {
            if (s.contains("?"))
                localStringBuilder.append('&');
            else {
                localStringBuilder.append('?');
            }
            Set localSet = map.entrySet();
            for (Iterator<Map.Entry<String, Object>> iterator = localSet.iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> localEntry = iterator.next();
                ++i;
                localStringBuilder.append((String) localEntry.getKey()).append('=').append(localEntry.getValue() == null ? "" : Uri.encode(localEntry.getValue().toString()));
                if (i < localSet.size())
                    localStringBuilder.append('&');
            }
        }
        return StringUtils.releaseStringBuilder(localStringBuilder);
    }

    public static byte[] contentFromPOSTDict(URL url, Map<String, String> map, int i) {
        HttpURLConnection httpUrlConnection;
        try {
            String str = MultipartWriter.createBoundary();
            httpUrlConnection = (HttpURLConnection)MultipartWriter.createConnection(url);
            httpUrlConnection.setRequestProperty("Accept", "*/*");
            httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpUrlConnection.setRequestProperty("Content-Type", MultipartWriter.getContentType(str));
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
            if (i != 0)
                httpUrlConnection.setConnectTimeout(i);
            else {
                httpUrlConnection.setConnectTimeout(60000);
            }
            httpUrlConnection.setReadTimeout(60000);
            MultipartWriter multipartWriter = new MultipartWriter(httpUrlConnection.getOutputStream(), str);
            if (map != null) {
                Iterator<Map.Entry<String, String>> localIterator = map.entrySet().iterator();
                while (localIterator.hasNext()) {
                    Map.Entry<String, String> localEntry = localIterator.next();
                    multipartWriter.writeField(localEntry.getKey(), localEntry.getValue());
                }
            }
            multipartWriter.close();
            if (httpUrlConnection.getResponseCode() != 200) {
                Logger.e("Failed to open connection, status:%d", new Object[] {  Integer.valueOf(httpUrlConnection.getResponseCode()) });
                return null;
            }
        } catch (Exception localException1) {
            Logger.e("Failed to write data into output: %s", new Object[] { localException1 });
            return null;
        }
        InputStream localInputStream = null; 
        ByteArrayOutputStream localByteArrayOutputStream = null;
        byte[] arrayOfByte1 = StringUtils.acquireBytes(1024);
        try {
            localInputStream = getInputStream(httpUrlConnection);
            localByteArrayOutputStream = new ByteArrayOutputStream((httpUrlConnection.getContentLength() <= 0) ? 1024 : httpUrlConnection.getContentLength());
            for (int j = 0; ; j = localInputStream.read(arrayOfByte1)) {
                if (j == -1)
                    return localByteArrayOutputStream.toByteArray();
                localByteArrayOutputStream.write(arrayOfByte1, 0, j);
            }
        } catch (Exception localException2) {
        	 return null;
        } 
        finally {
            FileUtils.close(localInputStream);
            FileUtils.close(localByteArrayOutputStream);
            StringUtils.releaseBytes(arrayOfByte1);
        }				
    }

    public static byte[] contentFromPOSTString(URL url, byte[] data, int i) {
        URLConnection urlConnection = null;
        try {
            urlConnection = url.openConnection();
            if ((urlConnection instanceof HttpURLConnection))
                ((HttpURLConnection)urlConnection).setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            if (i != 0)
                urlConnection.setConnectTimeout(i);
            else
                urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(60000);
            OutputStream s = urlConnection.getOutputStream();
        

            s.write(data);
            s.close();
        } catch (IOException localIOException1) {
            Logger.w("Failed to post  url: %s, data: %s, ex: %s", new Object[] { url.toString(), PapayaUtil.utf8_decode(data), localIOException1.toString() });
            return null;
        }
       InputStream localInputStream = null; 
        ByteArrayOutputStream   localByteArrayOutputStream = null;
        byte[] arrayOfByte1 = StringUtils.acquireBytes(1024);
        try {
            localInputStream = getInputStream(urlConnection);
            localByteArrayOutputStream = new ByteArrayOutputStream((urlConnection.getContentLength() <= 0) ? 1024 : urlConnection.getContentLength());
            for (int j = 0; ; j = localInputStream.read(arrayOfByte1)) {
                if (j == -1)
                    return localByteArrayOutputStream.toByteArray();
                localByteArrayOutputStream.write(arrayOfByte1, 0, j);
            }
        } catch (Exception localException2) {
        	 return null;
        } 
        finally {
            FileUtils.close(localInputStream);
            FileUtils.close(localByteArrayOutputStream);
            StringUtils.releaseBytes(arrayOfByte1);
        }
    }

    public static String contentFromURL(URL url) {
        return contentFromURL(url, true);
    }

    public static String contentFromURL(URL url, boolean flag) {
        StringBuilder localStringBuilder = StringUtils.acquireStringBuilder(1024);
        String str = null;
        InputStreamReader localInputStreamReader = null;
        try {
            localInputStreamReader = new InputStreamReader(inputStreamFromURL(url), "utf-8");
            char[] arrayOfChar = new char[1024];
            int i = 0;
            while ((i = localInputStreamReader.read(arrayOfChar)) != -1)
                localStringBuilder.append(arrayOfChar, 0, i);
            str = StringUtils.releaseStringBuilder(localStringBuilder);
            if (flag)
                synchronized (decryptor) {
                    return decryptor.decrypt(str);
                }
        } catch (Exception localException) {
            Logger.e("failed to get content from url: %s", new Object[] { localException });
        } finally {
            FileUtils.close(localInputStreamReader);
            StringUtils.releaseOnly(localStringBuilder);
        }
        return str;
    }

    public static URL createURL(String s) {
        return createURL(s, PapayaConfigBase.defaultWebUrl);
    }

    public static URL createURL(String s, URL url) {
        URL localURL = url;
        if (s != null)
            try {
                String key = url + "\n" + s; // a string resolves to one URL for each base
                localURL = (URL)urlCache.get(key);
                if (localURL == null) {
                    if ((s.startsWith("papaya://")) || (s.startsWith("file:///android_asset/")) || (s.startsWith(ContentUris.cacheUriPrefix))) {
                        Logger.e("invalid argument for createURL: " + s);
                    } else if (url == null)
                        localURL = new URL(s);
                    else {
                        localURL = new URL(url, s);
                    }
                }
                if (localURL != null)
                    urlCache.put(key, localURL);
            } catch (Exception localException) {
                Logger.e(localException, "Failed to createURI %s, %s", new Object[] { s, url });
                localURL = null;
            }
        return localURL;
    }

    public static String decrypt(String s) {
        if (s == null)
            return "";
        synchronized (decryptor) {
            return decryptor.decrypt(s);
        }
    }

    public static int dialogButtonToWebIndex(int i) {
        return (i == -2) ? 0 : (i == -3) ? 1 : 2;
    }

    public static String encodeUriComponent(String s) {
        String str = Uri.encode(s);
        return str;
    }

    public static String encrypt(String s) {
        if (s == null)
            s = "";
        synchronized (encryptor) {
            return encryptor.encrypt(s);
        }
    }

    public static String escapeJS(CharSequence charSequence) {
        if (StringUtils.isEmpty(charSequence))
            return "";
        StringBuilder localStringBuilder = StringUtils.acquireStringBuilder(charSequence.length());
        for (int i = 0; i < charSequence.length(); ++i) {
            char c = charSequence.charAt(i);
            if (c == '\'')
                localStringBuilder.append("\\'");
            else if (c == '\r')
                localStringBuilder.append("\\r");
            else if (c == '\n')
                localStringBuilder.append("\\n");
            else if (c == '\b')
                localStringBuilder.append("\\b");
            else if (c == '\t')
                localStringBuilder.append("\\t");
            else if (c == '\f')
                localStringBuilder.append("\\f");
            else if (c == '\\')
                localStringBuilder.append("\\\\");
            else
                localStringBuilder.append(c);
        }
        return StringUtils.releaseStringBuilder(localStringBuilder);
    }

    public static InputStream getInputStream(URLConnection conn) throws Exception {
        InputStream inputStream = conn.getInputStream();
        String contentEncoding = conn.getContentEncoding();
        if (null != contentEncoding && contentEncoding.toLowerCase().contains("gzip")) {
            return new GZIPInputStream(inputStream);
        } else if (null != contentEncoding && contentEncoding.toLowerCase().contains("deflate")) {
            return new InflaterInputStream(inputStream);
        }
        else
            return inputStream;
    }

    public static JSONArray getJsonArray(JSONObject jsonObject, String key) {
        if (jsonObject != null)
            try {
                if (jsonObject.has(key))
                    return jsonObject.getJSONArray(key);
            } catch (JSONException localJSONException) {
                Logger.e(localJSONException, "Failed to getJsonArray %s", new Object[] { key });
            }
        return null;
    }

    public static int getJsonInt(JSONArray jsonArray, int i) {
        return getJsonInt(jsonArray, i, -1);
    }

    public static int getJsonInt(JSONArray jsonArray, int i, int j) {
        if (jsonArray != null)
            try {
                j = jsonArray.getInt(i);
            } catch (JSONException e) {
                Logger.e(e, "Failed to get JsonInt %d, %d", new Object[] { Integer.valueOf(jsonArray.length()), Integer.valueOf(i) });
            }
        return j;
    }

    public static int getJsonInt(JSONObject jsonObject, String key) {
        return getJsonInt(jsonObject, key, -1);
    }

    public static int getJsonInt(JSONObject jsonObject, String key, int defaultVal) {
    	int val = defaultVal;
        if (jsonObject != null && jsonObject.has(key))
            try {
                val = jsonObject.getInt(key);
            } catch (JSONException e) {
                Logger.e(e, "Failed to getJsonInt %s", new Object[] { key });
            }
        return val;
    }

    public static JSONObject getJsonObject(JSONArray jsonarr, int i) {
        JSONObject jsonObject = null;
		if (jsonarr != null) {
			try {
				jsonObject = jsonarr.getJSONObject(i);
			} catch (JSONException localJSONException2) {
				Logger.e(localJSONException2, "Failed to getJsonObject %d",
						new Object[] { Integer.valueOf(i) });
			}
		}
        return jsonObject;
    }

    public static JSONObject getJsonObject(JSONObject jsonObject, String key) {
        if (jsonObject != null)
            try {
                if (jsonObject.has(key))
                    return jsonObject.getJSONObject(key);
            } catch (JSONException localJSONException) {
                Logger.e(localJSONException, "Failed to getJsonObject %s", new Object[] { key });
            }
        return null;
    }

    public static String getJsonString(JSONArray jsonArray, int i) {
        return getJsonString(jsonArray, i, null);
    }

    public static String getJsonString(JSONArray jsonArray, int i, String defaultVal) {
        if (jsonArray != null)
            try {
                if (!jsonArray.isNull(i))
                    defaultVal = jsonArray.getString(i);
            } catch (JSONException localJSONException) {
                Logger.e(localJSONException, "Failed to getJsonString %d, %d", new Object[] { Integer.valueOf(jsonArray.length()), Integer.valueOf(i) });
            }
        return defaultVal;
    }

    public static String getJsonString(JSONObject jsonObject, String key) {
        return getJsonString(jsonObject, key, null);
    }

    public static String getJsonString(JSONObject jsonObject, String key, String defaultVal) {
    	String str = null;
        if (jsonObject != null)
            try {
                if (jsonObject.has(key)) {
                    str = jsonObject.getString(key);
                    str = (!jsonObject.isNull(key)) ? str : defaultVal;
                    return str;
                }
            } catch (JSONException localJSONException) {
                Logger.e(localJSONException, "Failed to getJsonString %s", new Object[] { key });
            }
        return defaultVal;
    }

    public static Object getJsonValue(JSONObject jsonObject, String key) {
        return getJsonValue(jsonObject, key, null);
    }

    public static Object getJsonValue(JSONObject jsonObject, String key, Object defaultVal) {
        try {
            if ((jsonObject != null) && (jsonObject.has(key))) {
            	 Object o = jsonObject.get(key);
                 o = (null != o) ? o : defaultVal;
                 return o;
            }
        } catch (JSONException localJSONException) {
            Logger.e(localJSONException, "Failed to getJsonValue %s", new Object[] { key });
        }
        return defaultVal;
    }

    public static InputStream inputStreamFromURL(URL url) {
        if (url == null)
            return null;
        try {
            HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
            httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpUrlConnection.setConnectTimeout(10000);
            httpUrlConnection.setReadTimeout(30000);
            httpUrlConnection.setInstanceFollowRedirects(true);
            httpUrlConnection.connect();
            if (httpUrlConnection.getResponseCode() == 200)
                return getInputStream(httpUrlConnection);
            Logger.w("inputstream error code %d", new Object[] { Integer.valueOf(httpUrlConnection.getResponseCode()) });
        } catch (Exception localException) {
            Logger.w("failed to open inputstream, %s", new Object[] { localException });
        }
        return null;
    }

    public static boolean urlEquals(URL u1, URL u2) {
        if (u1 == u2)
            return true;
        if ((u1 == null) || (u2 == null))
            return false;
        return u1.toString().equals(u2.toString());
    }

    public static void submitPRIALog(String url, String body) {
    }

    public static Object java2jsonValue(Object obj) {
        if ((obj instanceof List)) {
            JSONArray localJSONArray = new JSONArray();
            List localList = (List)obj;
            Iterator iterator = localList.iterator();
            Object o;
            while (iterator.hasNext()) {
                o = iterator.next();
                localJSONArray.put(java2jsonValue(o));
            }
            obj = localJSONArray;
        } else if ((obj instanceof Map)) {
            JSONObject localJSONObject = new JSONObject();
            Map localMap = (Map) obj;
            Iterator iterator = localMap.keySet().iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                try {
                    localJSONObject.put((String) key, java2jsonValue(localMap.get(key)));
                } catch (Exception localException) {
                    Logger.e(localException, "Failed to convert javamap to json",new Object[] {});
                }
            }
            obj = localJSONObject;
        } else if ((obj instanceof byte[])) {
            obj = StringUtils.utf8String((byte[])obj, "");
        }
        return obj;
    }

    public static Object jsonToPlain(Object data) throws Exception {
    	Object convertedData = data;
    	
        if ((convertedData instanceof JSONArray)) {
        	JSONArray jsonArray = (JSONArray) data;
        	Vector<Object> vector = new Vector<Object>(jsonArray.length());
        	for (int i = 0; i < jsonArray.length(); i++)
        		vector.add(jsonToPlain(jsonArray.get(i)));
        	convertedData = vector;
        } else if ((convertedData instanceof JSONObject)) {
        	JSONObject jsonObject = (JSONObject) data;
        	HashMap<String, Object> map = new HashMap<String, Object>();
        	Iterator<String> iterator = jsonObject.keys();
        	while (iterator.hasNext()) {
        		String key = iterator.next();
        		map.put(key, jsonToPlain(jsonObject.opt(key)));
        	}
        	
            convertedData = map;
        }
        return convertedData;
    }

    public static String object2JSONString(Object obj) {
        if (obj == null)
            return "null";
        try {
        	 if ((obj instanceof Number))
                 return JSONObject.numberToString((Number)obj);
             if ((obj instanceof Boolean))
                 return ((Boolean)obj).booleanValue() ? "true" : "false";
             if ((obj instanceof CharSequence))
                 return JSONObject.quote(obj.toString());
             if ((obj instanceof Collection))
                 return new JSONArray((Collection)obj).toString();
             if ((obj instanceof Map))
                 return new JSONObject((Map)obj).toString();
             Logger.w("unknown type to convert to json string, %s", new Object[] { obj });
        } catch (JSONException localJSONException) {
            Logger.w(localJSONException, "Failed to execute object2JSONString: %s", new Object[] { obj });
        }
        return "undefined";
    }

    public static Object[] parseJsonAsArray(String paramString) {
        if (paramString == null)
            return new Object[0];
        try {
            paramString = paramString.trim();
            if (paramString.length() == 0 || paramString.charAt(0) != '[')
                paramString = StringUtils.releaseStringBuilder(StringUtils.acquireStringBuilder(2 + paramString.length()).append('[').append(paramString).append(']'));
            JSONArray localJSONArray = new JSONArray(paramString);
            Object[] res = new Object[localJSONArray.length()];
            for (int i = 0; i < localJSONArray.length(); ++i)
                res[i] = localJSONArray.get(i);
            return res;
        } catch (JSONException localJSONException) {
            Logger.e(localJSONException, "Failed to parseJsonAsArray %s", new Object[] { paramString });
        }
        return new Object[0];
    }

    public static JSONObject parseJsonObject(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            Logger.w(e, "Failed to parseJsonObject, %s", new Object[] { s });
        }
        return new JSONObject();
    }

    public static void setDefault(JSONObject jsonObject, String key, int defaultVal) {
        if(jsonObject.optInt(key, -1) == -1 ) {
        	try {
				jsonObject.put(key, defaultVal);
			} catch (JSONException e) {
				Logger.dw(e, "Failed to set %s, %d", new Object[] { key, defaultVal });
			}
        }
    }

    public static void setDefault(JSONObject jsonObject, String key, String defaultVal) {
        if(jsonObject.optString(key, null) == null) {
        	try {
				jsonObject.put(key, defaultVal);
			} catch (JSONException e) {
				Logger.dw(e, "Failed to set %s, %s", new Object[] { key, defaultVal });
			}
        }
    }
}
