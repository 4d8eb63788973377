package com.jalvedex.cache;

/**
 * Ids of the achievements unlocked here whose unlock the server hasn't answered yet.
 * AchievementRequest adds an id before it sends the unlock and deletes it on the answer; the list
 * request sends those left (stringList), so an unlock made offline reaches the server later.
 */
public final class AchievementDatabase extends KvDatabase {
  public AchievementDatabase(String filename) {
    super(filename);
  }

  @Override
  public final void createInitialTables() {
    super.createInitialTables();
    // aid is the primary key, so each id is kept once.
    createTable("create table if not exists achievement (aid integer, primary key(aid))");
  }

  public final void addAchievement(int id) {
    // replace makes adding an id already there a no-op instead of a constraint error.
    update("replace into achievement (aid) values (?)", Integer.valueOf(id));
  }

  public final void clearAchievements() {
    update("delete from achievement");
  }

  public final void deleteAchievement(int id) {
    update("delete from achievement where aid=?", Integer.valueOf(id));
  }

  /**
   * The ids, comma separated, or "" when there are none.
   */
  public final String stringList() {
    // Sorted, so the same ids always give the same list, e.g. "3,7,12".
    Object[][] rows = newQueryResult("select aid from achievement order by aid", null);
    StringBuilder list = new StringBuilder();
    // A null result is read as no rows.
    for (int i = 0; rows != null && i < rows.length; i++) {
      if (i > 0)
        list.append(',');
      list.append(rows[i][0]);
    }
    return list.toString();
  }
}
