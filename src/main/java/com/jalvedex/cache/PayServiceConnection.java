/*
 * Connects the service binding to AlixPayHelper. On connect it stores the pay interface and wakes
 * the worker waiting on the helper's lock. On disconnect it drops the interface, so the next pay
 * binds again.
 */
package com.jalvedex.cache;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alipay.android.app.IAlixPay;

final class PayServiceConnection implements ServiceConnection {

	private AlixPayHelper owner;

	PayServiceConnection(AlixPayHelper owner) {
		this.owner = owner;
	}

	public final void onServiceConnected(ComponentName name, IBinder service) {
		synchronized (owner.lock) {
			owner.payService = IAlixPay.Stub.asInterface(service);
			owner.lock.notify();
		}
	}

	public final void onServiceDisconnected(ComponentName name) {
		owner.payService = null;
	}
}
