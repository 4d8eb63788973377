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
        StringBuilder builder = StringUtils.acquireStringBuilder(s.length());
        builder.append(s);
        if ((map != null) && (!map.isEmpty())) {
            if (s.contains("?"))
                builder.append('&');
            else {
                builder.append('?');
            }
            Set entries = map.entrySet();
            for (Iterator<Map.Entry<String, Object>> iterator = entries.iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> entry = iterator.next();
                ++i;
                builder.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : Uri.encode(entry.getValue().toString()));
                if (i < entries.size())
                    builder.append('&');
            }
        }
        return StringUtils.releaseStringBuilder(builder);
    }

    public static byte[] contentFromPOSTDict(URL url, Map<String, String> map, int connectTimeout) {
        HttpURLConnection httpUrlConnection;
        try {
            String boundary = MultipartWriter.createBoundary();
            httpUrlConnection = (HttpURLConnection)MultipartWriter.createConnection(url);
            httpUrlConnection.setRequestProperty("Accept", "*/*");
            httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpUrlConnection.setRequestProperty("Content-Type", MultipartWriter.getContentType(boundary));
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
            if (connectTimeout != 0)
                httpUrlConnection.setConnectTimeout(connectTimeout);
            else {
                httpUrlConnection.setConnectTimeout(60000);
            }
            httpUrlConnection.setReadTimeout(60000);
            MultipartWriter multipartWriter = new MultipartWriter(httpUrlConnection.getOutputStream(), boundary);
            if (map != null) {
                Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    multipartWriter.writeField(entry.getKey(), entry.getValue());
                }
            }
            multipartWriter.close();
            if (httpUrlConnection.getResponseCode() != 200) {
                Logger.e("Failed to open connection, status:%d", new Object[] {  Integer.valueOf(httpUrlConnection.getResponseCode()) });
                return null;
            }
        } catch (Exception e) {
            Logger.e("Failed to write data into output: %s", new Object[] { e });
            return null;
        }
        InputStream input = null; 
        ByteArrayOutputStream output = null;
        byte[] buffer = StringUtils.acquireBytes(1024);
        try {
            input = getInputStream(httpUrlConnection);
            output = new ByteArrayOutputStream((httpUrlConnection.getContentLength() <= 0) ? 1024 : httpUrlConnection.getContentLength());
            for (int read = 0; ; read = input.read(buffer)) {
                if (read == -1)
                    return output.toByteArray();
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
        	 return null;
        } 
        finally {
            FileUtils.close(input);
            FileUtils.close(output);
            StringUtils.releaseBytes(buffer);
        }				
    }

    public static byte[] contentFromPOSTString(URL url, byte[] data, int connectTimeout) {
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
            if (connectTimeout != 0)
                urlConnection.setConnectTimeout(connectTimeout);
            else
                urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(60000);
            OutputStream body = urlConnection.getOutputStream();
        

            body.write(data);
            body.close();
        } catch (IOException e) {
            Logger.w("Failed to post  url: %s, data: %s, ex: %s", new Object[] { url.toString(), PapayaUtil.utf8_decode(data), e.toString() });
            return null;
        }
       InputStream input = null; 
        ByteArrayOutputStream   output = null;
        byte[] buffer = StringUtils.acquireBytes(1024);
        try {
            input = getInputStream(urlConnection);
            output = new ByteArrayOutputStream((urlConnection.getContentLength() <= 0) ? 1024 : urlConnection.getContentLength());
            for (int read = 0; ; read = input.read(buffer)) {
                if (read == -1)
                    return output.toByteArray();
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
        	 return null;
        } 
        finally {
            FileUtils.close(input);
            FileUtils.close(output);
            StringUtils.releaseBytes(buffer);
        }
    }

    public static String contentFromURL(URL url) {
        return contentFromURL(url, true);
    }

    public static String contentFromURL(URL url, boolean encrypted) {
        StringBuilder builder = StringUtils.acquireStringBuilder(1024);
        String content = null;
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(inputStreamFromURL(url), "utf-8");
            char[] chars = new char[1024];
            int count = 0;
            while ((count = reader.read(chars)) != -1)
                builder.append(chars, 0, count);
            content = StringUtils.releaseStringBuilder(builder);
            if (encrypted)
                synchronized (decryptor) {
                    return decryptor.decrypt(content);
                }
        } catch (Exception e) {
            Logger.e("failed to get content from url: %s", new Object[] { e });
        } finally {
            FileUtils.close(reader);
            StringUtils.releaseOnly(builder);
        }
        return content;
    }

    public static URL createURL(String s) {
        return createURL(s, PapayaConfigBase.defaultWebUrl);
    }

    public static URL createURL(String s, URL url) {
        URL resolved = url;
        if (s != null)
            try {
                String key = url + "\n" + s; // a string resolves to one URL for each base
                resolved = urlCache.get(key);
                if (resolved == null) {
                    if ((s.startsWith("papaya://")) || (s.startsWith("file:///android_asset/")) || (s.startsWith(ContentUris.cacheUriPrefix))) {
                        Logger.e("invalid argument for createURL: " + s);
                    } else if (url == null)
                        resolved = new URL(s);
                    else {
                        resolved = new URL(url, s);
                    }
                }
                if (resolved != null)
                    urlCache.put(key, resolved);
            } catch (Exception e) {
                Logger.e(e, "Failed to createURI %s, %s", new Object[] { s, url });
                resolved = null;
            }
        return resolved;
    }

    public static String decrypt(String s) {
        if (s == null)
            return "";
        synchronized (decryptor) {
            return decryptor.decrypt(s);
        }
    }

    public static int dialogButtonToWebIndex(int button) {
        return (button == -2) ? 0 : (button == -3) ? 1 : 2;
    }

    public static String encodeUriComponent(String s) {
        return Uri.encode(s);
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
        StringBuilder builder = StringUtils.acquireStringBuilder(charSequence.length());
        for (int i = 0; i < charSequence.length(); ++i) {
            char c = charSequence.charAt(i);
            if (c == '\'')
                builder.append("\\'");
            else if (c == '\r')
                builder.append("\\r");
            else if (c == '\n')
                builder.append("\\n");
            else if (c == '\b')
                builder.append("\\b");
            else if (c == '\t')
                builder.append("\\t");
            else if (c == '\f')
                builder.append("\\f");
            else if (c == '\\')
                builder.append("\\\\");
            else
                builder.append(c);
        }
        return StringUtils.releaseStringBuilder(builder);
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
            } catch (JSONException e) {
                Logger.e(e, "Failed to getJsonArray %s", new Object[] { key });
            }
        return null;
    }

    public static int getJsonInt(JSONArray jsonArray, int index) {
        return getJsonInt(jsonArray, index, -1);
    }

    public static int getJsonInt(JSONArray jsonArray, int index, int defaultVal) {
        if (jsonArray != null)
            try {
                defaultVal = jsonArray.getInt(index);
            } catch (JSONException e) {
                Logger.e(e, "Failed to get JsonInt %d, %d", new Object[] { Integer.valueOf(jsonArray.length()), Integer.valueOf(index) });
            }
        return defaultVal;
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

    public static JSONObject getJsonObject(JSONArray jsonArray, int index) {
        JSONObject jsonObject = null;
		if (jsonArray != null) {
			try {
				jsonObject = jsonArray.getJSONObject(index);
			} catch (JSONException e) {
				Logger.e(e, "Failed to getJsonObject %d",
						new Object[] { Integer.valueOf(index) });
			}
		}
        return jsonObject;
    }

    public static JSONObject getJsonObject(JSONObject jsonObject, String key) {
        if (jsonObject != null)
            try {
                if (jsonObject.has(key))
                    return jsonObject.getJSONObject(key);
            } catch (JSONException e) {
                Logger.e(e, "Failed to getJsonObject %s", new Object[] { key });
            }
        return null;
    }

    public static String getJsonString(JSONArray jsonArray, int index) {
        return getJsonString(jsonArray, index, null);
    }

    public static String getJsonString(JSONArray jsonArray, int index, String defaultVal) {
        if (jsonArray != null)
            try {
                if (!jsonArray.isNull(index))
                    defaultVal = jsonArray.getString(index);
            } catch (JSONException e) {
                Logger.e(e, "Failed to getJsonString %d, %d", new Object[] { Integer.valueOf(jsonArray.length()), Integer.valueOf(index) });
            }
        return defaultVal;
    }

    public static String getJsonString(JSONObject jsonObject, String key) {
        return getJsonString(jsonObject, key, null);
    }

    public static String getJsonString(JSONObject jsonObject, String key, String defaultVal) {
    	String value = null;
        if (jsonObject != null)
            try {
                if (jsonObject.has(key)) {
                    value = jsonObject.getString(key);
                    value = (!jsonObject.isNull(key)) ? value : defaultVal;
                    return value;
                }
            } catch (JSONException e) {
                Logger.e(e, "Failed to getJsonString %s", new Object[] { key });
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
        } catch (JSONException e) {
            Logger.e(e, "Failed to getJsonValue %s", new Object[] { key });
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
        } catch (Exception e) {
            Logger.w("failed to open inputstream, %s", new Object[] { e });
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
            JSONArray array = new JSONArray();
            List list = (List)obj;
            Iterator iterator = list.iterator();
            Object o;
            while (iterator.hasNext()) {
                o = iterator.next();
                array.put(java2jsonValue(o));
            }
            obj = array;
        } else if ((obj instanceof Map)) {
            JSONObject object = new JSONObject();
            Map map = (Map) obj;
            Iterator iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                try {
                    object.put((String) key, java2jsonValue(map.get(key)));
                } catch (Exception e) {
                    Logger.e(e, "Failed to convert javamap to json",new Object[] {});
                }
            }
            obj = object;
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
        } catch (JSONException e) {
            Logger.w(e, "Failed to execute object2JSONString: %s", new Object[] { obj });
        }
        return "undefined";
    }

    public static Object[] parseJsonAsArray(String json) {
        if (json == null)
            return new Object[0];
        try {
            json = json.trim();
            if (json.length() == 0 || json.charAt(0) != '[')
                json = StringUtils.releaseStringBuilder(StringUtils.acquireStringBuilder(2 + json.length()).append('[').append(json).append(']'));
            JSONArray array = new JSONArray(json);
            Object[] res = new Object[array.length()];
            for (int i = 0; i < array.length(); ++i)
                res[i] = array.get(i);
            return res;
        } catch (JSONException e) {
            Logger.e(e, "Failed to parseJsonAsArray %s", new Object[] { json });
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
