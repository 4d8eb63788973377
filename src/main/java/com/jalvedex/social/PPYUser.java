package com.jalvedex.social;

/**
 * A user of the social network, as the public API lists them (friends).
 */
public interface PPYUser {
	int getUserID();

	String getNickname();
}
