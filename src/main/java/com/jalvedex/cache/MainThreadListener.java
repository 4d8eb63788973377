package com.jalvedex.cache;

/**
 * Marks a listener whose callbacks are posted to the handler (UI) thread instead of being run on
 * the calling thread.
 */
public interface MainThreadListener {
}
