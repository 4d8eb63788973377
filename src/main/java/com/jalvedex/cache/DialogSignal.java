/*
 * Signals a ChargeDialog raises; its button listeners raise CLOSE and REFRESH.
 */
package com.jalvedex.cache;

public enum DialogSignal {
	CLOSE, REFRESH, OTHER
}
