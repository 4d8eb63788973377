/*
 * Runs one UrlRequest over HttpURLConnection as a Runnable on a worker thread. It opens the
 * connection, as a multipart POST when the request has post params or a plain request otherwise,
 * then sets headers and timeouts and writes any body. A 200 response is read into memory, or into
 * a file when the request names a save file. The outcome goes out through fireConnectionFinished
 * or fireConnectionFailed, with error code -2 for a read, save or cancel failure, the HTTP status
 * for a non-200 reply, and -1 for any other exception.
 */
package com.jalvedex.cache;

import android.util.Pair;

import com.jalvedex.CacheManagerBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class HttpConnection extends RequestConnection implements Runnable
{
  /**
   * Set by cancel and checked only between reads, so a cancelled download ends as a -2 failure;
   * nothing here resets it.
   */
  private boolean cancelled = false;

  public HttpConnection(UrlRequest request) {
    super(request);
  }

  public HttpConnection(UrlRequest request, RequestConnection.RequestQueue queue) {
    super(request, queue);
  }

  @Override
  public final void cancel() {
    this.cancelled = true;
  }

  @Override
  public final void run() {
    // One pooled 1024-byte buffer serves both download paths and is handed back at the end of run.
    byte[] buffer = StringUtils.acquireBytes(1024);
    // Counts bytes only on the in-memory path; the file path takes its length from the saved file.
    long length = 0L;
    try {
      HttpURLConnection connection = null;
      URL url = this.request.getUrl();
      String boundary;
      // Non-null post params switch to multipart, and the same boundary string must appear in both
      // the Content-Type header and the body writer.
      if (this.request.postParams != null) {
        connection = (HttpURLConnection)MultipartWriter.createConnection(url);
        boundary = MultipartWriter.createBoundary();
        connection.setRequestProperty("Content-Type", MultipartWriter.getContentType(boundary));
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Cache-Control", "no-cache");
      } else {
        boundary = null;
        connection = (HttpURLConnection)url.openConnection();
      }
      if (this.request.isRequireSid()) {
        if (PapayaConnection.getInstance().getSessionKey() == null)
          Logger.e("sid should NOT be null", new Object[0]);
        connection.setRequestProperty("social-sid", PapayaConnection.getInstance().getSessionKey());
      }

      NetUtils.addSignatureHeaders(connection);

      connection.setRequestProperty("Accept-Encoding", "gzip");

      // Connect defaults to 45 s. For the read timeout, an explicit value wins, otherwise 60 s for
      // non-cacheable and 180 s for cacheable requests; e.g. timeout 0 with cacheable true gives
      // 180000 ms.
      connection.setConnectTimeout(this.request.connectTimeout > 0 ? this.request.connectTimeout : 45000);
      if (this.request.timeout > 0) {
        connection.setReadTimeout(this.request.timeout);
      } else if (!this.request.cacheable) {
        connection.setReadTimeout(60000);
      } else {
        connection.setReadTimeout(180000);
      }
      // A plain request connects explicitly, while for a POST getOutputStream opens the connection
      // implicitly.
      if (this.request.postParams == null) {
        connection.connect();
      } else {
        MultipartWriter writer = new MultipartWriter(connection.getOutputStream(), boundary);
        // 0: text field, 1: content url to upload, 2: raw bytes
        for (Map.Entry<String, Pair<Integer, Object>> entry : this.request.postParams.entrySet()) {
          // Entries with a null key, or with a type tag other than 0, 1 or 2, are skipped without
          // error.
          if (entry.getKey() != null) {
            Pair value = entry.getValue();
            if (((Integer)value.first).intValue() == 0) {
              writer.writeField(entry.getKey(), (String)value.second);
            } else if (((Integer)value.first).intValue() == 1) {
              // The content URL is resolved through the web cache to a file descriptor whose input
              // stream becomes the upload body.
              writer.writeFile(entry.getKey(), "binary", entry.getKey(), CacheManagerBase.getWebCache().fdFromContentUrl((String)value.second).openInput());
            } else if (((Integer)value.first).intValue() == 2) {
              writer.writeFile(entry.getKey(), "binary", entry.getKey(), (byte[])value.second);
            }
          }
        }
        // Closing finishes the multipart body; it must happen before getResponseCode, which waits
        // for the server's reply.
        writer.close();
      }

      int responseCode = connection.getResponseCode();
      if (responseCode == 200)
      {
        File saveFile = this.request.getSaveFile();
        if (saveFile == null)
        {
          InputStream input = null;
          ByteArrayOutputStream output = null;
          boolean completed = false;
          try {
            input = NetUtils.getInputStream(connection);
            // Presizes the buffer from Content-Length, or uses 1024 when the length is unknown
            // (-1).
            output = new ByteArrayOutputStream(connection.getContentLength() == -1 ? 1024 : connection.getContentLength());
            while (!this.cancelled) {
              int read = input.read(buffer);
              if (read == -1) break;
              length += read;
              output.write(buffer, 0, read);
            }
            // Marks success only when the loop ended at end of stream rather than on the cancel
            // flag.
            if (!this.cancelled)
              completed = true;
            else
              completed = false;
          } catch (Exception e) {
            Logger.w(e, "Failed to get data from %s", new Object[] { url });
          } finally {
            FileUtils.close(input);
            FileUtils.close(output);
          }
          // completed stays false if an exception stopped the read, so output is used only after a
          // full read.
          if (completed) {
            this.request.setData(output.toByteArray());
            this.request.setDataLength(length);
            fireConnectionFinished();
          } else {
            this.request.setDataLength(-1L);
            fireConnectionFailed(-2);
          }
        } else {
          // Downloads into a sibling path with ".tmp" appended, e.g. /d/a.png becomes
          // /d/a.png.tmp, so the save file is replaced only by a complete download.
          File tempFile = new File(new StringBuilder(String.valueOf(saveFile.getAbsolutePath())).append(".tmp").toString());
          boolean renamed = false;
          InputStream input = null;
          FileOutputStream output = null;
          try {
            input = NetUtils.getInputStream(connection);
            output = new FileOutputStream(tempFile);
            while (!this.cancelled) {
              int read = input.read(buffer);
              if (read == -1) break;
              output.write(buffer, 0, read);
            }
            if (!this.cancelled) {
              // The old file is deleted first so renameTo can put the new one in its place.
              FileUtils.deleteFile(saveFile);
              renamed = tempFile.renameTo(saveFile);
            }
          }
          catch (Exception e) {
            Logger.e(e, "Failed to save to file %s", new Object[] { saveFile });
          } finally {
            FileUtils.close(input);
            FileUtils.close(output);
            // Runs in every case: after a good rename the temp path no longer exists, and on
            // failure or cancel the partial download is removed.
            FileUtils.deleteFile(tempFile);
          }
          if (renamed) {
            // On this path the request gets only a length, from the saved file's size, and no
            // in-memory data.
            this.request.setDataLength(saveFile.length());
            fireConnectionFinished();
          } else {
            this.request.setDataLength(-1L);
            fireConnectionFailed(-2);
          }
        }
      } else {
        Logger.w(new StringBuilder("http connection failed: ").append(responseCode).toString());
        // A non-200 status, e.g. 404, becomes the failure code itself.
        fireConnectionFailed(responseCode);
      }
    } catch (Exception e) {
      Logger.w(e, "http connection failed", new Object[0]);
      fireConnectionFailed(-1);
    }

    StringUtils.releaseBytes(buffer);
  }
}
