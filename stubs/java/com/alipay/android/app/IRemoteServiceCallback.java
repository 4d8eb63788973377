package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the callback interface of Alipay's remote pay service, which can't be had here:
 * the service reports each payment's end through it.
 */
public interface IRemoteServiceCallback extends IInterface {
    void payEnd(boolean paid, String result) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteServiceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
