/*
 * Holds default hooks behind one instance built when the class loads from two class names. Here
 * each boolean query returns false and each void hook does nothing, so any other behaviour comes
 * from overriding in a subclass.
 */
package com.jalvedex;

import android.content.Context;
import android.content.Intent;

import com.jalvedex.cache.StringUtils;

public class PPYInterfaceBase
  implements PPYKeepClass
{
  private static PPYInterfaceBase instance = (PPYInterfaceBase)StringUtils.newSubClassInstance("com.jalvedex.PPYInterface", "com.jalvedex.PPYInterfaceBase");

  public static PPYInterfaceBase getInstance()
  {
    return instance;
  }

  public boolean gameOnback()
  {
    return false;
  }

  public boolean isGameOn()
  {
    return false;
  }

  public void makesurePapayaInit() {
  }

  public void notifyCanvasActivityConnectionLost() {
  }

  public void quitPotpActivity() {
  }

  public void resumeGame() {
  }

  public void sendAppia(Context context, Intent intent) {
  }

  public void sendThirdReceive(Context context, Intent intent) {
  }

  public void tryHideCheckin(Context context) {
  }
}
