package com.jalvedex.social;

/**
 * A score kept on this device, with the time (seconds since 1970) it was set.
 */
public final class PPYLocalScore {
	public final int score;
	/**
	 * Seconds, so a millisecond clock value must be divided by 1000 first.
	 */
	public final long time;

	public PPYLocalScore(int score, long time) {
		this.score = score;
		this.time = time;
	}
}
