package com.jalvedex.achievement;

import com.jalvedex.cache.AchievementRequest;

/**
 * One achievement of the game as the server lists it (no caller reads its secret flag, so it isn't
 * kept). unlock sends the unlock through AchievementRequest, which keeps it in the local store
 * until the server answers.
 */
public final class PPYAchievement {
  private final int id;
  private final String title;
  private final String description;
  /**
   * Fixed at construction; unlock does not change it, so the new state comes from the delegate's
   * answer or a fresh list.
   */
  private final boolean unlocked;

  public PPYAchievement(int id, String title, String description, boolean secret, boolean unlocked) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.unlocked = unlocked;
  }

  public final int getId() {
    return this.id;
  }

  public final String getTitle() {
    return this.title;
  }

  public final String getDescription() {
    return this.description;
  }

  public final boolean isUnlocked() {
    return this.unlocked;
  }

  /**
   * Each call builds its own request, so two calls send the unlock twice.
   */
  public final void unlock(PPYAchievementDelegate delegate) {
    new AchievementRequest(this, delegate).unlock();
  }
}
