package com.alipay.android.app;

import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for Alipay's remote pay service, which can't be had here: the binder an app gets when
 * it binds "com.alipay.android.app.IAlixPay". Every payment ends unpaid unless a test calls
 * setPaid(true). The result names the order: "status=paid" or "status=unpaid", then "&" and the
 * order info.
 */
public class AlixPayService extends IAlixPay.Stub {
    private static boolean paid;

    private final ArrayList<IRemoteServiceCallback> callbacks = new ArrayList<IRemoteServiceCallback>();

    public static void setPaid(boolean paid) {
        AlixPayService.paid = paid;
    }

    @Override
    public synchronized String Pay(String info) throws RemoteException {
        boolean done = paid;
        String result = (done ? "status=paid&" : "status=unpaid&") + info;
        for (IRemoteServiceCallback callback : new ArrayList<IRemoteServiceCallback>(callbacks)) {
            callback.payEnd(done, result);
        }
        return result;
    }

    @Override
    public void test() {
    }

    @Override
    public synchronized void registerCallback(IRemoteServiceCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public synchronized void unregisterCallback(IRemoteServiceCallback callback) {
        callbacks.remove(callback);
    }
}
