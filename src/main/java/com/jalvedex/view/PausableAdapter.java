package com.jalvedex.view;

/**
 * An adapter that holds back its refreshes while its screen is paused.
 */
public interface PausableAdapter {
	/**
	 * Whether refreshes are being held back right now.
	 */
	boolean isPaused();

	void setPaused(boolean paused);
}
