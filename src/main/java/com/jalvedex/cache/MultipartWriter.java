package com.jalvedex.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Writes a multipart/form-data body: one part per field or file, then the closing boundary.
 */
public final class MultipartWriter {
	private final OutputStream output;
	private final String boundary;

	public MultipartWriter(OutputStream output, String boundary) {
		this.output = output;
		this.boundary = boundary;
	}

	/**
	 * Hex time plus a random int makes it unlikely the boundary appears inside part data. The same
	 * string must go to both getContentType and the constructor.
	 */
	public static String createBoundary() {
		return "----papaya" + Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(StringUtils.random.nextInt());
	}

	/** A POST connection that takes a body and uses no cache. */
	public static URLConnection createConnection(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		// Only HTTP connections get a method; any other kind keeps its default.
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection) connection).setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		return connection;
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	private void writeText(String text) throws IOException {
		this.output.write(StringUtils.getBytes(text));
	}

	/**
	 * Each part opens with --boundary, then its disposition and an optional type, each line ending
	 * in CRLF, then a blank line before the data. For example, field "uid" gives
	 * --B\r\nContent-Disposition: form-data; name="uid"\r\n\r\n.
	 */
	private void writeHeader(String disposition, String contentType) throws IOException {
		writeText("--" + this.boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n");
		if (contentType != null)
			writeText("Content-Type: " + contentType + "\r\n");
		writeText("\r\n");
	}

	public void writeField(String name, String value) throws IOException {
		writeHeader("name=\"" + name + "\"", null);
		// A null value is sent as an empty field.
		writeText(value == null ? "" : value);
		writeText("\r\n");
	}

	public void writeFile(String name, String contentType, String fileName, byte[] data) throws IOException {
		writeHeader("name=\"" + name + "\"; filename=\"" + fileName + "\"", contentType);
		this.output.write(data);
		writeText("\r\n");
	}

	/** Copies the stream into the part and closes it. */
	public void writeFile(String name, String contentType, String fileName, InputStream input) throws IOException {
		writeHeader("name=\"" + name + "\"; filename=\"" + fileName + "\"", contentType);
		byte[] buffer = StringUtils.acquireBytes(1024);
		try {
			for (int n = input.read(buffer); n != -1; n = input.read(buffer))
				this.output.write(buffer, 0, n);
		} finally {
			// The pooled buffer is released and the input closed even when a read or write fails.
			// In that case the trailing CRLF is not written.
			StringUtils.releaseBytes(buffer);
			FileUtils.close(input);
		}
		writeText("\r\n");
	}

	/** Ends the body and closes the stream. */
	public void close() throws IOException {
		// The closing delimiter is the boundary with "--" on both sides. No part may follow it.
		writeText("--" + this.boundary + "--\r\n");
		this.output.close();
	}
}
