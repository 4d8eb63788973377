/*
 * Wraps one Android SQLite database, either a named file in the app's database directory or an
 * in-memory database when the filename is null. It gives that database a key/value table kv with a
 * save time and lifetime per entry. Values are written with REPLACE, so each key holds one row,
 * and are read back only while unexpired. Besides the key/value calls it runs any SQL through
 * update and newQueryResult, with most methods that touch db synchronized on the instance and SQL
 * errors logged and reported as false, -1 or null. Subclasses add tables by overriding
 * createInitialTables.
 */
package com.jalvedex.cache;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.jalvedex.Papaya;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Array;

public class KvDatabase implements Closeable
{
  /**
   * Package-visible so PageDatabase can run its own queries on it.
   */
  SQLiteDatabase db;
  /**
   * Name under which DatabaseManager registers this database; set after construction.
   */
  private String dbId;
  private String dbFilename;
  private int scope;
  private boolean memory;

  public KvDatabase(String filename)
  {
    this(filename, true);
  }

  protected KvDatabase(String filename, boolean recreateOnFailure)
  {
    this.dbFilename = filename;

    if (filename == null) {
      // SQLiteDatabase.create(null) gives a database that lives in memory only and is gone once
      // closed.
      this.db = SQLiteDatabase.create(null);

      this.memory = true;
    } else {
      this.memory = false;

      try
      {
        this.db = Papaya.getApplicationContext().openOrCreateDatabase(filename, 0, null);
      }
      catch (Exception e)
      {
        // A file that fails to open is deleted, so its stored data is lost; with recreateOnFailure
        // an empty database replaces it, otherwise the failure is rethrown unchecked.
        Logger.e(e, "Failed to open " + filename);

        File dbFile = Papaya.getApplicationContext().getDatabasePath(filename);
        FileUtils.deleteFile(dbFile);

        Logger.i("deleted corrupted db " + filename);

        if (!recreateOnFailure) throw new RuntimeException(e);

        this.db = Papaya.getApplicationContext().openOrCreateDatabase(filename, 0, null);
      }
    }

    // Runs during construction, so a subclass override runs before that subclass's own constructor
    // body.
    createInitialTables();
  }

  public static String[] convertBindArgs(Object[] args)
  {
    String[] result;
    if (args == null) {
      result = null;
    } else {
      result = new String[args.length];

      for (int i = 0; i < args.length; ++i) {
        Object arg = args[i];
        // Null becomes an empty string, e.g. {5, null} becomes {"5", ""}, so a comparison against
        // that argument matches empty strings rather than NULL.
        if (arg == null) {
          Logger.w("null binding is not supported on Android, %s", new Object[] { StringUtils.toString(args) });
          result[i] = "";
        } else {
          result[i] = arg.toString();
        }
      }
    }
    return result;
  }

  public static KvDatabase openFileDatabase(String filename)
  {
    return new KvDatabase(filename); }

  public static KvDatabase openMemoryDatabase() {
    return new KvDatabase(null);
  }

  @Override
  public void close()
  {
    if (this.db != null)
      this.db.close();
  }

  public synchronized int countForTable(String table)
  {
    int count = -1;
    // Returns -1 with no database or a failed statement; the table name is joined into the SQL,
    // not bound, so it must be a literal identifier.
    if (this.db != null)
      try (SQLiteStatement statement = this.db.compileStatement("select count(1) from " + table)) {
        count = (int)statement.simpleQueryForLong();
      } catch (SQLException e) {
        Logger.e(e, "failed to execute countForTable %s", new Object[] { table });
      }
    return count;
  }

  public void createInitialTables() {
    // key is the primary key, which is what lets REPLACE in kvSave overwrite the earlier row;
    // utime and life are in seconds.
    createTable("create table if not exists kv (key text, value text, utime integer, life integer, primary key(key))");
  }

  public synchronized boolean createTable(String sql)
  {
    if (this.db != null)
      try {
        this.db.execSQL(sql);
        return true;
      } catch (SQLException e) {
        Logger.e(e, "Failed to create table with sql %s", new Object[] { sql });
      }
    return false;
  }

  public boolean deleteKv(String key) {
    // Returns true whenever the statement ran, even if no row had that key.
    return update("delete from kv where key=?", new Object[] { key });
  }

  public boolean dropDatabase() {
    return Papaya.getApplicationContext().deleteDatabase(this.dbFilename);
  }

  public String getDbFilename()
  {
    return this.dbFilename;
  }

  public String getDbId()
  {
    return this.dbId;
  }

  public int getScope()
  {
    return this.scope;
  }

  public boolean isMemory()
  {
    return this.memory;
  }

  public int kvInt(String key, int defaultValue)
  {
    return StringUtils.intValue(kv(key), defaultValue);
  }

  public void kvSave(String key, String value) {
    // Seconds since the epoch, the same unit the expiry check in kv compares with.
    long now = System.currentTimeMillis() / 1000L;
    kvSave(key, value, now, -1);
  }

  public void kvSave(String key, String value, int life) {
    long now = System.currentTimeMillis() / 1000L;
    kvSave(key, value, now, life);
  }

  public synchronized void kvSave(String key, String value, long utime, int life)
  {
    if (this.db != null)
      try {
        // REPLACE removes any row with the same key and inserts a new one, so saving also resets
        // utime and life.
        this.db.execSQL("REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)", new Object[] { key, value, Long.valueOf(utime), Integer.valueOf(life) });
      }
      catch (Exception e) {
        // The failure is logged without the exception, and the void method gives the caller no
        // sign of it.
        Logger.e("Failed to kvSave (%s, %s), %d, %d", new Object[] { key, value, Long.valueOf(utime), Integer.valueOf(life) });
      }
  }

  public void kvSaveInt(String key, int value, int life)
  {
    long now = System.currentTimeMillis() / 1000L;
    kvSave(key, String.valueOf(value), now, life);
  }

  public synchronized String kv(String key) {
    String value = null;
    if ((key != null) && (this.db != null)) {
      Cursor cursor = null;
      try
      {
        // entries with life -1 never expire
        String sql = "SELECT value FROM kv WHERE key=? AND ( life = -1 OR (utime +life) > %d)";
        // The current time is formatted into the SQL rather than bound; an entry saved at 1000
        // with life 60 is returned up to second 1059 and treated as absent from 1060.
        sql = StringUtils.format(sql, new Object[] { Long.valueOf(System.currentTimeMillis() / 1000L) });
        cursor = this.db.rawQuery(sql, new String[] { key });
        if (cursor != null) {
          // Only the first row is read; the primary key allows at most one.
          if (cursor.moveToNext())
            value = cursor.getString(0);
        }
      }
      catch (Exception e)
      {
        Logger.e(e, "Failed to execute kv %s", new Object[] { key });
      }
      finally
      {
        if (cursor != null)
          cursor.close();
      }
    }
    // Null for a null key, a missing or expired entry, or a failed query.
    return value;
  }

  public synchronized Object[][] newQueryResult(final String sql, final Object[] args)
  {
    Object[][] result = null;
    if (this.db == null)
      return result;

    Cursor cursor = null;
    try {
      // Null arguments are sent as empty strings by convertBindArgs.
      cursor = this.db.rawQuery(sql, convertBindArgs(args));
    } catch (Exception e) {
      Logger.e(e, "Failed to rawQuery %s: %s", new Object[] { sql, StringUtils.toString(args) });
    }

    // A null cursor means the query failed and was logged.
    if (cursor == null) {
      return result;
    }
    try
    {
      // Sized from the row and column counts before reading, e.g. 3 rows of 2 columns give
      // Object[3][2]; each cell holds the column's getString value.
      result = (Object[][])Array.newInstance(Object.class, new int[] { cursor.getCount(), cursor.getColumnCount() });
      int columnCount = cursor.getColumnCount();

      int row = 0;

      while (cursor.moveToNext())
      {
        for (int column = 0; column < columnCount; ++column) {
          result[row][column] = cursor.getString(column);
        }

        ++row; }
    }
    catch (Exception e)
    {
      // If reading stops part way, the rows filled so far are returned and the rest stay null.
      Logger.e(e, "Failed to execute newQueryResult", new Object[0]);
    } finally {
      cursor.close();
    }

    return result;
  }

  public void setDbId(String dbId)
  {
    this.dbId = dbId;
  }

  public void setScope(int scope)
  {
    this.scope = scope;
  }

  public void setSynchronousLevel(int level) {
    // Level 0 turns off SQLite's waits for disk sync.
    String sql = "PRAGMA synchronous=" + level;
    update(sql, new Object[0]);
  }

  public synchronized boolean update(String sql, Object... args) {
    boolean success = false;

    if (this.db != null) {
      try {
        // SQLiteDatabase.execSQL with bind arguments rejects a null array, so null is replaced by
        // an empty one.
        if (args == null) args = new Object[0];

        this.db.execSQL(sql, args);
        success = true;
      } catch (SQLException e) {
        Logger.e(e, "failed to update %s, args %s", new Object[] { sql, StringUtils.toString(args) });
      }
    }

    return success;
  }
}
