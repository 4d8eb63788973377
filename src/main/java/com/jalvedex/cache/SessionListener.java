/*
 * Callback for a named session value from the server changing.
 */
package com.jalvedex.cache;

public abstract interface SessionListener
{
  public abstract void onPotpSessionUpdated(String name, String value);
}
