/*
 * Receives one DialogSignal per call through handleSignal.
 */
package com.jalvedex.cache;

public interface SignalListener {
	public abstract void handleSignal(DialogSignal signal);
}
