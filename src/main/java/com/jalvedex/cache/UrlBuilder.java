package com.jalvedex.cache;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the signed start URL of an Amazon Payments co-branded pipeline: the parameters in name
 * order, signed with HmacSHA256 over "GET", host, path and query (signature version 2).
 */
public abstract class UrlBuilder {
	private static final String ENDPOINT = "https://authorize.payments.amazon.com/cobranded-ui/actions/start";

	private final String accessKeyId;
	private final String secretKey;
	private final TreeMap<String, String> parameters = new TreeMap<String, String>();

	protected UrlBuilder(String pipelineName, String accessKeyId, String secretKey) {
		this.accessKeyId = accessKeyId;
		this.secretKey = secretKey;
		addParameter("pipelineName", pipelineName);
	}

	public final void addParameter(String key, String value) {
		parameters.put(key, value);
	}

	/** Throws when a parameter the pipeline needs is missing. */
	protected abstract void validateParameters(Map<String, String> params);

	public final String getUrl() throws MalformedURLException, SignatureException,
			UnsupportedEncodingException {
		validateParameters(parameters);
		// Works on a copy, so the signing entries never enter parameters and getUrl can run more
		// than once. A caller's own callerKey or version is overwritten here.
		TreeMap<String, String> params = new TreeMap<String, String>(parameters);
		params.put("callerKey", accessKeyId);
		params.put("signatureMethod", "HmacSHA256");
		params.put("signatureVersion", "2");
		params.put("version", "2009-01-09");
		StringBuilder query = new StringBuilder();
		// The TreeMap yields names in ascending String order, so the same parameters always give
		// the same query and signature.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		URL url = new URL(ENDPOINT);
		// The signed string uses the very query that is sent, encoded the same way. Any difference
		// between them breaks the signature.
		String signature = sign("GET\n" + url.getHost().toLowerCase() + "\n" + url.getPath() + "\n" + query);
		// The signature is added after signing and is not part of the signed string. Its Base64
		// "+", "/" and "=" are percent-encoded.
		return ENDPOINT + "?" + query + "&signature=" + encode(signature);
	}

	/** RFC 3986 encoding: spaces as %20, "*" encoded, "~" kept. */
	private static String encode(String value) throws UnsupportedEncodingException {
		// A null value is signed and sent as an empty value.
		return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20")
				.replace("*", "%2A").replace("%7E", "~");
	}

	private String sign(String data) throws SignatureException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256"));
			return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, including a null secret key, surfaces as SignatureException.
			throw new SignatureException("Failed to sign: " + e);
		}
	}
}
