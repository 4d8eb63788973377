package com.jalvedex.achievement;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Receives the answers of AchievementRequest: the list, one loaded achievement, an icon and the
 * result of an unlock. onListFailed is told of any request that fails.
 */
public interface PPYAchievementDelegate {
  public void onDownloadIconSuccess(Bitmap icon);

  /**
   * Takes no argument, so the delegate cannot tell which request failed.
   */
  public void onListFailed();

  public void onListSuccess(List<PPYAchievement> achievements);

  public void onLoadSuccess(PPYAchievement achievement);

  /**
   * Boxed Boolean, so unboxing a null value would throw NullPointerException.
   */
  public void onUnlockSuccess(Boolean unlocked);
}
