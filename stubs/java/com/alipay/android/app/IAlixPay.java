package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the interface of Alipay's remote pay service, which can't be had here: only the
 * members the app calls. AlixPayService is the stand-in service behind it.
 */
public interface IAlixPay extends IInterface {
    /** Pays the order described by info; the result also goes to the registered callbacks. */
    String Pay(String info) throws RemoteException;

    /** Answers whether the service is alive; throws when it is not. */
    void test() throws RemoteException;

    void registerCallback(IRemoteServiceCallback callback) throws RemoteException;

    void unregisterCallback(IRemoteServiceCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IAlixPay {
        private static final String DESCRIPTOR = "com.alipay.android.app.IAlixPay";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object behind binder (in this process), or null. */
        public static IAlixPay asInterface(IBinder binder) {
            // A remote binder gives null here, where AIDL-generated stubs return a proxy.
            return binder == null ? null : (IAlixPay) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
