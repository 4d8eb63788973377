package com.jalvedex.service;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.jalvedex.Papaya;

/**
 * The device's accounts, read through android.accounts.AccountManager.
 */
public final class AppAccountManager {
	/**
	 * One shared instance. Each call reads the accounts afresh, so results match the device at
	 * that moment.
	 */
	private static final AppAccountManager wrapper = new AppAccountManager();

	private AppAccountManager() {
	}

	public static AppAccountManager getWrapper() {
		return wrapper;
	}

	public AppAccount[] listAccounts() {
		return toAppAccounts(AccountManager.get(Papaya.getApplicationContext()).getAccounts());
	}

	public AppAccount[] listAccountsByType(String type) {
		return toAppAccounts(AccountManager.get(Papaya.getApplicationContext()).getAccountsByType(type));
	}

	private static AppAccount[] toAppAccounts(Account[] accounts) {
		// Copies only name and type, in AccountManager's order; with no accounts the result is an
		// empty array.
		AppAccount[] result = new AppAccount[accounts.length];
		for (int i = 0; i < accounts.length; i++)
			result[i] = new AppAccount(accounts[i].name, accounts[i].type);
		return result;
	}
}
