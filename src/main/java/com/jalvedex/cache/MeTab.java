package com.jalvedex.cache;

import com.jalvedex.Papaya;

final class MeTab extends ProgressDialogBase {
	@Override
	public final String getName() {
		return Papaya.getString("me");
	}
}
