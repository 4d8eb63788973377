package com.jalvedex.cache;

import com.jalvedex.social.PPYLocalScore;

import java.util.ArrayList;
import java.util.List;

/**
 * The scores set on this device for one leaderboard, each with the time it was set; the local
 * leaderboard page lists them best first.
 */
public final class ScoreDatabase extends KvDatabase {
  public ScoreDatabase(String filename) {
    super(filename);
  }

  @Override
  public final void createInitialTables() {
    super.createInitialTables();
    createTable("create table if not exists score (score integer, time integer)");
  }

  public final void addScore(int score) {
    // The time is stored in whole seconds since the epoch, not milliseconds.
    update("insert into score (score, time) values (?, ?)", Integer.valueOf(score),
        Long.valueOf(System.currentTimeMillis() / 1000L));
  }

  /**
   * At most size scores, best first; equal scores in the order they were set.
   */
  public final List<PPYLocalScore> listScores(int size) {
    Object[][] rows = newQueryResult("select score, time from score order by score desc, time", null);
    ArrayList<PPYLocalScore> scores = new ArrayList<PPYLocalScore>();
    // A null result or a size of zero or less gives an empty list. Cells are read back as strings
    // and parsed, so a non-numeric cell throws NumberFormatException.
    for (int i = 0; rows != null && i < rows.length && i < size; i++)
      scores.add(new PPYLocalScore(Integer.parseInt((String) rows[i][0]), Long.parseLong((String) rows[i][1])));
    return scores;
  }
}
