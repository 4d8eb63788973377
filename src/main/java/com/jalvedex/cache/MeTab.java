/*
 * A UserCard whose display name is the localized "me" string.
 */
package com.jalvedex.cache;

import com.jalvedex.Papaya;

final class MeTab extends UserCard {
	@Override
	public final String getName() {
		return Papaya.getString("me");
	}
}
