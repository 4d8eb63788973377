/*
 * Callbacks for when the server connection is made or lost.
 */
package com.jalvedex.cache;

public abstract interface ConnectionStateListener
{
  public abstract void onConnectionEstablished();

  public abstract void onConnectionLost();
}
