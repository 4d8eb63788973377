/*
 * Serves HTML page content by name from three places: bundled assets for names in assetPages, an
 * in-memory map for names starting "__", and otherwise a PageDatabase file named after the SDK
 * package and build number. On first run initialize unpacks a gzipped copy of that database on a
 * background thread and then asks the server for page changes. The reply marks listed pages as
 * outdated and stores the new version, while updatePages writes full page contents pushed by the
 * server. updateStatus is 0 before a request, 1 while one is pending and 2 once it finished or
 * failed, and reaching 2 through setUpdateStatus starts all controllers on the handler thread.
 */
package com.jalvedex.cache;

import android.content.Context;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.SocialConfigBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PageCache
  implements Clearable, MainThreadListener, UrlRequest.RequestDelegate
{
  /**
   * Filled by the static block; isSessionLess reports membership.
   */
  private static HashSet<String> sessionLessPages = new HashSet();

  /**
   * Checked first by newPageContent, which then reads web-resources/<name>.html from the assets.
   */
  private static HashSet<String> assetPages = new HashSet();
  private static PageCache instance;
  /**
   * 0 idle, 1 request sent, 2 done or failed; clear resets it to 0.
   */
  private int updateStatus;
  private long updateRequestTime;
  /**
   * Session pages live only in memory and are emptied by clear.
   */
  private HashMap<String, String> sessionPages = new HashMap();

  /**
   * Null before initialize, while the feature is off, during the first unpack, if unpacking failed
   * and after clear.
   */
  PageDatabase pageDB;

  private PageCache()
  {
  }

  public static synchronized PageCache getInstance()
  {
    // The static block creates the instance when the class loads, so no lazy creation is needed
    // here.
    return instance;
  }

  public static boolean isSessionContent(String name) {
    // e.g. "__profile" is session content; "home" and null are not.
    return (name != null) && (name.startsWith("__"));
  }

  public static boolean isSessionLess(String name) {
    return sessionLessPages.contains(name);
  }

  public final void checkUpdateRequest(Vector message) {
    // Skips while a request is pending, when the message carries no version, or with no page db.
    if ((this.updateStatus == 1) || (message.size() <= 1) || (this.pageDB == null)) {
      return;
    }
    int serverVersion = StringUtils.intValue(message.get(1));
    int localVersion = this.pageDB.getVersion();

    // Any difference, newer or older, triggers a request, e.g. local 12 against server 13.
    if (localVersion != serverVersion)
      sendUpdateRequest();
  }

  @Override
  public final void clear()
  {
    // Dialog 10 is the overlay shown by sendUpdateRequest; removing it here keeps it from staying
    // up after a reset.
    AppNavigator.removeOverlayDialog(10);
    this.updateStatus = 0;

    if (this.pageDB != null) {
      this.pageDB.close();
      this.pageDB = null;
    }

    this.sessionPages.clear();
  }

  public final PageDatabase getPageDB() {
    return this.pageDB;
  }

  public final int getUpdateStatus() {
    return this.updateStatus;
  }

  public final int getVersion() {
    return this.pageDB != null ? this.pageDB.getVersion() : -1;
  }

  public final void initialize(Context context) {
    // With the build number in the file name, each build uses its own page database file.
    final String dbName = SocialConfigBase.sdkPackage + "." + SocialConfigBase.buildNumber + ".webpage.db";

    final File dbFile = context.getDatabasePath(dbName);
    this.updateStatus = 0;

    if (PapayaConfigBase.pageDbEnabled) {
      if (!dbFile.exists()) {
        // the bundled page db is unpacked in the background on first use
        new Thread()
        {
          @Override
          public final void run() {
            long start = System.currentTimeMillis();
            BinaryFile binaryFile = new BinaryFile(dbName + ".bin");
            // Unpacking into a .tmp file and renaming afterwards means an interrupted unpack
            // leaves no file at dbFile, so the next initialize tries again.
            File tmpFile = new File(dbFile.getAbsolutePath() + ".tmp");

            if (FileUtils.decompressGZipToFile(binaryFile.openInput(), tmpFile))
            {
              if (!tmpFile.renameTo(dbFile))
                Logger.e("Failed to rename %s to %s", new Object[] { tmpFile, dbFile });
              else {
                // The database is opened on this background thread; only the update request is
                // posted to the handler thread.
                PageCache.this.pageDB = new PageDatabase(dbName);

                ThreadUtils.runInHandlerThread(new Runnable()
                {
                  @Override
                  public final void run() {
                    PageCache.this.sendUpdateRequest();
                  }
                });
              }
            }
            else Logger.e("Failed to decompress page db", new Object[0]);

            Logger.i("decompress db time: %dms", new Object[] { Long.valueOf(System.currentTimeMillis() - start) });
          }
        }
        .start();
      } else {
        // With an existing file no update request is sent here; that happens through
        // checkUpdateRequest or sendUpdateRequest.
        this.pageDB = new PageDatabase(dbName);
        Logger.i("Local page db: %d pages, version %d", new Object[] { Integer.valueOf(this.pageDB.countForTable("page")), Integer.valueOf(this.pageDB.getVersion()) });
      }
    }
  }

  public final boolean isReady()
  {
    // Ready when the page db feature is off, there is no database, or the update request has
    // finished or failed.
    return (!PapayaConfigBase.pageDbEnabled) || (this.pageDB == null) || (this.updateStatus == 2);
  }

  public final synchronized String newPageContent(String name, boolean skipOutdated) {
    if (assetPages.contains(name)) {
      try {
        InputStream input = Papaya.getApplicationContext().getResources().getAssets().open("web-resources/" + name + ".html");

        String assetContent = FileUtils.stringFromStream(input);
        // An empty or unreadable asset falls through to the session map or the database.
        if (StringUtils.isNotEmpty(assetContent)) return assetContent; 
      } catch (FileNotFoundException e) {
        Logger.i(e, "page not found in assets: %s", new Object[] { name + ".html" });
      } catch (Exception e) {
        Logger.w(e, "Failed to read page content from assets: %s", new Object[] { name });
      }

    }

    String content = null;
    // Session names never reach the database; a missing session page yields null.
    if (isSessionContent(name)) {
      content = this.sessionPages.get(name);
    }
    else if (this.pageDB != null) {
      // With skipOutdated, pages marked outdated by an update reply (version -1) are not returned.
      content = this.pageDB.newPageContent(name, skipOutdated);
    }
    return content;
  }

  @Override
  public final synchronized void requestFailed(UrlRequest request, int error)
  {
    AppNavigator.removeOverlayDialog(10);
    // A failed request still moves to status 2, so controllers start with the pages already
    // stored.
    setUpdateStatus(2);
  }

  @Override
  public final synchronized void requestFinished(UrlRequest request) {
    AppNavigator.removeOverlayDialog(10);
    Logger.i("got update response. time: %dms", new Object[] { Long.valueOf(System.currentTimeMillis() - this.updateRequestTime) });

    // Status 2 is set even without data or a database, so controllers are still started.
    if ((request == null) || (this.pageDB == null)) {
      setUpdateStatus(2);
      return;
    }

    long start = System.currentTimeMillis();
    try {
      byte[] data = request.getData();
      String json = StringUtils.utf8String(data, null);
      JSONObject response = NetUtils.parseJsonObject(json);
      int newVersion = response.optInt("version", -1);
      int oldVersion = this.pageDB.getVersion();

      // -1 means the reply had no version; an equal version leaves nothing to apply.
      if ((newVersion != -1) && (oldVersion != newVersion)) {
        // pairs of page name and type
        JSONArray updates = response.optJSONArray("updates");
        if (updates != null) {
          this.pageDB.update("BEGIN TRANSACTION", new Object[0]);

          // e.g. ["home", 0, "shop", 3] marks home and shop as outdated; their content is kept and
          // only their version becomes -1.
          for (int k = 0; k < updates.length(); k += 2) {
            String pageName = updates.optString(k);
            int type = updates.optInt(k + 1);
            if (pageName != null) this.pageDB.updatePage(pageName, type);
          }

          // The new version is stored inside the same transaction as the page marks.
          this.pageDB.setVersion(newVersion);
          this.pageDB.update("END TRANSACTION", new Object[0]);
          Logger.i("updated db from %d to %d, %d updates", new Object[] { Integer.valueOf(oldVersion), Integer.valueOf(newVersion), Integer.valueOf(updates.length()) });
        }
      }
    } catch (Exception e) {
      Logger.e(e, "Failed to update pages", new Object[0]);
    }
    Logger.i("update total time: %d", new Object[] { Long.valueOf(System.currentTimeMillis() - start) });

    // Reached after success and after a caught error alike.
    setUpdateStatus(2);
  }

  public final synchronized void savePage(String name, String content)
  {
    // Routes by name the same way newPageContent reads: session names to the map, others to the
    // database when one exists.
    if (isSessionContent(name))
      saveSessionPage(name, content);
    else if (this.pageDB != null)
      this.pageDB.savePage(name, content);
  }

  public final synchronized void saveSessionPage(String name, String content)
  {
    // Empty names or contents are dropped rather than stored.
    if ((StringUtils.isEmpty(name)) || (StringUtils.isEmpty(content))) {
      return;
    }
    this.sessionPages.put(name, content);
  }

  public final void sendUpdateRequest()
  {
    // A pending request blocks a second one until requestFinished or requestFailed sets status 2.
    if ((this.pageDB == null) || (this.updateStatus == 1)) {
      Logger.i("skip sendUpdateRequest: page db %s, status %d", new Object[] { this.pageDB, Integer.valueOf(this.updateStatus) });
      return;
    }

    this.updateRequestTime = System.currentTimeMillis();

    int buildNumber = SocialConfigBase.buildNumber;
    String identifier = SocialConfigBase.sdkPackage;
    int dbVersion = this.pageDB.getVersion();

    String format = "misc/json_update?version=%d&identifier=%s&db_version=%d";
    // e.g. build 120, package "p" and db version 7 give
    // "misc/json_update?version=120&identifier=p&db_version=7".
    String path = StringUtils.format(format, new Object[] { Integer.valueOf(buildNumber), identifier, Integer.valueOf(dbVersion) });

    URL url = NetUtils.createURL(path);
    if (url != null) {
      Logger.i("sending update request...", new Object[0]);

      // Status 1 is set before the request starts, so calls made while it runs return early.
      setUpdateStatus(1);
      AppNavigator.showOverlayDialog(10);

      UrlRequest request = new UrlRequest(url, false);
      // Both timeouts are set to 5000 ms, and the request does not require a session id.
      request.connectTimeout = 5000;
      request.timeout = 5000;
      request.setRequireSid(false);
      request.setDelegate(this);
      request.start(true);
    } else {
      Logger.e("invalid update url", new Object[0]);
    }
  }

  public final void setUpdateStatus(int status) {
    this.updateStatus = status;

    if (status == 2)
      ThreadUtils.runInHandlerThread(new Runnable()
      {
        @Override
        public final void run() {
          // Runs on the handler thread, whichever thread set the status.
          ControllerManager.getInstance().startAllControllers();
        }
      });
  }

  public final void setVersion(int version)
  {
    if (this.pageDB != null)
      this.pageDB.setVersion(version);
  }

  public final synchronized void updatePages(JSONArray message)
  {
    try
    {
      // Index 1 holds the version stored once the pages are written.
      int version = message.getInt(1);

      if (this.pageDB == null) return;

      // Counts message entries after the first two, not pages.
      int count = message.length() - 2;
      Logger.i("Begin to update client db: %d", new Object[] { Integer.valueOf(count) });

      // Without an index 2 entry, only the version is stored.
      if (message.length() > 2) {
        // groups of name, type, an unused value and content
        JSONArray pages = message.optJSONArray(2);

        this.pageDB.update("BEGIN TRANSACTION", new Object[0]);

        try {
          for (int k = 0; k < pages.length(); k += 4) {
            String name = pages.getString(k);
            int type = pages.getInt(k + 1);
            pages.getInt(k + 2);
            String content = pages.getString(k + 3);

            // Types 1 and 2 go to the web cache as bytes and any other type to the page table,
            // e.g. ["home", 0, 0, "<html>", "logo", 1, 0, "..."] stores home in the table and logo
            // in the web cache.
            if ((type == 1) || (type == 2))
              CacheManagerBase.getWebCache().saveCacheWebFile(name, StringUtils.getBytes(content));
            else
              this.pageDB.savePage(name, content);
          }
        }
        catch (Exception e) {
          Logger.w("Failed to update data: " + e, new Object[0]);
          // The old version stays, so the pages are asked for again.
          version = this.pageDB.getVersion();
        }

        // The transaction is ended after a failed page too, keeping the pages written before it.
        this.pageDB.update("END TRANSACTION", new Object[0]);
      }

      // Stores either the pushed version or, after a failed page, the unchanged one.
      this.pageDB.setVersion(version);
    } catch (Exception e) {
      Logger.w("Failed to update database: %s", new Object[] { e });
    }
  }

  static
  {
    sessionLessPages.add("static_gameengine");
    sessionLessPages.add("static_gameengine.zh_CN");
    sessionLessPages.add("static_localleaderboard");
    sessionLessPages.add("static_localleaderboard.zh_CN");
    sessionLessPages.add("static_welcome");
    sessionLessPages.add("static_welcome.zh_CN");

    // Created eagerly, before any caller can reach getInstance.
    instance = new PageCache();
  }
}
