/*
 * Keeps one registry of KvDatabase instances, keyed first by an integer scope and then by name, so
 * openDatabase returns the same instance for a repeated name and scope and creates one on first
 * use. createDatabase backs scopes above 3 with files named from the scope, the user id (for
 * scopes other than 6) and an md5 of region and name. Lower scopes get in-memory databases. Once
 * initialize registers it for connection events, it closes and forgets the scope 3 databases when
 * the connection is lost, and clear closes every registered database. The session database also
 * holds feature visibility flags pushed through updateFeatureVisible.
 */
package com.jalvedex.cache;

import android.content.Context;

import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialInternalBase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public final class DatabaseManager
  implements ConnectionStateListener, Clearable
{
  /**
   * Created lazily by getInstance under the class lock.
   */
  private static DatabaseManager instance;
  /**
   * Maps scope to (database id to database); ensureMap creates the inner maps on demand.
   */
  private HashMap<Integer, HashMap<String, KvDatabase>> databasesByScope = new HashMap();

  private DatabaseManager()
  {
  }

  public static synchronized DatabaseManager getInstance()
  {
    if (instance == null) {
      instance = new DatabaseManager();
    }
    return instance;
  }

  public final synchronized void addDatabase(KvDatabase database)
  {
    // A database without an id could never be found by findDatabase, so it is logged and not
    // registered.
    if ((database == null) || (database.getDbId() == null)) {
      Logger.e("db or db name is null %s", new Object[] { database });
      return;
    }

    HashMap map = ensureMap(database.getScope());
    // On a duplicate id within the same scope the first registration stays and the new instance is
    // not stored.
    if (!map.containsKey(database.getDbId()))
      map.put(database.getDbId(), database);
    else
      Logger.w("key already exists %s", new Object[] { database.getDbId() });
  }

  @Override
  public final synchronized void clear()
  {
    try
    {
      // A failure to unregister is only logged, so the databases below are still closed.
      if (Papaya.sessionHost != null) Papaya.sessionHost.removeConnectionDelegate(this);

    }
    catch (Exception e)
    {
      Logger.w(e, "Failed to removeConnectionDelegate", new Object[0]);
    }

    try {
      Iterator mapIterator = this.databasesByScope.values().iterator();
      while (mapIterator.hasNext()) {
        HashMap map = (HashMap)mapIterator.next();
        Collection databases = map.values();
        Iterator databaseIterator = databases.iterator();
        while (databaseIterator.hasNext()) {
          KvDatabase database = (KvDatabase)databaseIterator.next();

          database.close();
        }
      }

      // Emptying the map makes later openDatabase calls create fresh databases instead of
      // returning closed ones.
      this.databasesByScope.clear();
    }
    catch (Exception e) {
      Logger.e("Failed to close databases: " + e, new Object[0]);
    }
  }

  public final KvDatabase connectionDB()
  {
    return openDatabase("__connection__", 3);
  }

  protected final KvDatabase createDatabase(String name, int scope) {
    KvDatabase database;
    // scopes above connection level are backed by files, the rest stay in memory
    if (scope > 3) {
      // Region and name are hashed together, so the same name in another region gets a different
      // file; e.g. scope 5 for user 42 gives "5.42.<hash>.db", while scope 6 gives "6.<hash>.db"
      // with no user id in it.
      String hashedName = FileUtils.md5(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() + "." + name);

      String filename = scope != 6 ? StringUtils.format("%d.%d.%s.db", new Object[] { Integer.valueOf(scope), Integer.valueOf(Papaya.getSession().getUserID()), hashedName }) : StringUtils.format("%d.%s.db", new Object[] { Integer.valueOf(scope), hashedName });

      database = KvDatabase.openFileDatabase(filename);
      database.setDbId(name);
      database.setScope(scope);

      // Only scope 4 reaches this line (above 3, at most 4); level 0 turns off SQLite's waits for
      // disk sync, while scopes 5 and up keep the default.
      if (scope <= 4)
        database.setSynchronousLevel(0);
    }
    else {
      if (scope != 3)
        Logger.w("DB with scope below connection SHOULD be managed at other places, %s, %d", new Object[] { name, Integer.valueOf(scope) });

      database = KvDatabase.openMemoryDatabase();
      database.setDbId(name);
      database.setScope(scope);
    }

    // Registering here is what lets openDatabase find this instance on the next call.
    addDatabase(database);
    return database;
  }

  protected final HashMap<String, KvDatabase> ensureMap(int scope) {
    HashMap map = this.databasesByScope.get(Integer.valueOf(scope));
    if (map == null) {
      map = new HashMap();
      this.databasesByScope.put(Integer.valueOf(scope), map);
    }
    return map;
  }

  public final synchronized int featureVisible(String feature)
  {
    KvDatabase database = sessionDB();
    // -1 marks a flag that was never stored; updateFeatureVisible writes flags with no expiry.
    int visible = database.kvInt("k_visible_" + feature, -1);
    if (visible == -1) {
      // Until a flag is stored the feature is reported as hidden (0), and each such call sends a
      // type 109 message carrying the feature name.
      Papaya.sessionHost.send(109, feature);
      return 0;
    }
    return visible;
  }

  public final synchronized KvDatabase findDatabase(String name, int scope)
  {
    HashMap map = this.databasesByScope.get(Integer.valueOf(scope));
    if (map != null) {
      // Returns null when the scope has no map or no database by that name.
      return ((KvDatabase)map.get(name));
    }
    return null;
  }

  public final void initialize(Context context) {
    try {
      // session-scoped database files left from earlier runs are removed
      String[] names = context.databaseList();
      for (int i = 0; i < names.length; ++i) {
        String name = names[i];
        // Matches the "4.<user>.<hash>.db" pattern createDatabase uses for scope 4 files, for any
        // user.
        if ((name.startsWith("4.")) && (name.endsWith(".db"))) {
          boolean deleted = context.deleteDatabase(name);
          if (!deleted)
            Logger.w("Failed to delete database %s", new Object[] { name });
          else {
            Logger.d("Deleted database %s", new Object[] { name });
          }
        }
      }

      // If the cleanup above throws, this line is skipped and the manager is not registered for
      // connection events.
      Papaya.sessionHost.addConnectionDelegate(this);
    } catch (Exception e) {
      Logger.e(e, "Failed in WebDatabaseManager.initialize", new Object[0]);
    }
  }

  @Override
  public final void onConnectionEstablished()
  {
  }

  @Override
  public final synchronized void onConnectionLost() {
    // Removing the scope 3 map lets connectionDB open a new in-memory database on its next call.
    HashMap map = this.databasesByScope.get(Integer.valueOf(3));
    if (map != null)
    {
      Collection databases = map.values();
      Iterator iterator = databases.iterator();

      while (iterator.hasNext()) {
        KvDatabase database = (KvDatabase)iterator.next();
        database.close();
      }
      this.databasesByScope.remove(Integer.valueOf(3));
    }
  }

  public final synchronized KvDatabase openDatabase(String name, int scope) {
    KvDatabase database = findDatabase(name, scope);
    if (database == null) {
      database = createDatabase(name, scope);
    }
    return database;
  }

  public final synchronized void serverPushedUpdate(Vector message) {
    String name = (String)message.get(1);
    // Message layout: index 1 database name, 2 scope, 3 SQL statement, and optionally index 5 a
    // vector of bind arguments.
    int scope = StringUtils.intValue(message.get(2));

    // Only scopes 3 and above are opened and updated; messages for lower scopes are ignored.
    if (scope >= 3) {
      KvDatabase database = openDatabase(name, scope);

      Object[] args = null;

      // A message with five or fewer entries runs the statement with no bind arguments, as update
      // treats null args as none.
      if (message.size() > 5) {
        Vector argVector = (Vector)message.get(5);
        args = argVector.toArray(new Object[argVector.size()]);
      }

      database.update((String)message.get(3), args);
    }
  }

  public final KvDatabase sessionDB()
  {
    return openDatabase("__session__", 4);
  }

  public final KvDatabase settingDB()
  {
    return openDatabase("__setting__", 6);
  }

  public final synchronized void updateFeatureVisible(Vector message)
  {
    Vector features = (Vector)message.get(1);
    KvDatabase database = sessionDB();
    // Features come as a flat list of name and value pairs, e.g. ["chat", 1, "shop", 0] stores
    // k_visible_chat=1 and k_visible_shop=0, with 0 as intValue's default.
    for (int i = 0; i < features.size(); i += 2) {
      String feature = (String)features.get(i);
      int visible = StringUtils.intValue(features.get(i + 1), 0);

      // Life -1 keeps the flag until it is overwritten.
      database.kvSaveInt("k_visible_" + feature, visible, -1);
    }
  }
}
