/*
 * Adds a page table to KvDatabase's kv table and keeps the page set's version in kv under
 * k_version with no expiry, defaulting to 0. Pages are saved with the current version, and
 * updatePage marks one as outdated with version -1 so that lookups with skipOutdated pass over it.
 */
package com.jalvedex.cache;

import android.database.Cursor;

public final class PageDatabase extends KvDatabase
{
  public PageDatabase(String filename)
  {
    super(filename);
  }

  @Override
  public final void createInitialTables()
  {
    // The kv table must exist as well, because getVersion reads from it.
    super.createInitialTables();

    createPageTable();
  }

  protected final void createPageTable() {
    createTable("create table if not exists page (name TEXT, content TEXT, type INTEGER, version INTEGER, PRIMARY KEY(name))");
  }

  public final int getVersion()
  {
    return kvInt("k_version", 0);
  }

  public final synchronized String newPageContent(String name, boolean skipOutdated) {
    String content = null;

    if (this.db != null) {
      Cursor cursor;
      if (skipOutdated) {
        // Excludes rows marked -1 by updatePage; other rows match whatever version they were saved
        // with.
        String sql = "SELECT content FROM page WHERE name=? and version > -1";
        cursor = this.db.rawQuery(sql, new String[] { name });
      } else {
        String sql = "SELECT content FROM page WHERE name=?";
        cursor = this.db.rawQuery(sql, new String[] { name });
      }
      if (cursor != null)
        try {
          if (cursor.moveToNext())
            content = cursor.getString(0);
        }
        catch (Exception e) {
          Logger.w(e, "Failed to newPageContent %s", new Object[] { name });
        }
        finally {
          cursor.close();
        }
    }
    return content;
  }

  public final void savePage(String name, String content) {
    if ((name == null) || (content == null)) return;
    // type is not listed, so REPLACE leaves it null in the new row; version takes the current
    // k_version, e.g. 7.
    update("REPLACE INTO page (name, content, version) VALUES (?, ?, ?)", new Object[] { name, content, Integer.valueOf(getVersion()) });
  }

  public final void setVersion(int version)
  {
    // Life -1 keeps the version from expiring.
    kvSaveInt("k_version", version, -1);
  }

  // marks a page as outdated by storing it with version -1; REPLACE drops the row's content, which
  // is put back, as a failed fetch of the page still shows it
  public final void updatePage(String name, int type)
  {
    String content = newPageContent(name, false);
    update("REPLACE INTO page (name, type, version) VALUES(?, ?, -1)", new Object[] { name, Integer.valueOf(type) });
    if (content != null) update("UPDATE page SET content=? WHERE name=?", new Object[] { content, name });
  }
}
