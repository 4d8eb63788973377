/*
 * Runs one payment at a time through a bound remote pay service. pay binds the service when no
 * interface is held, then starts a worker thread. The worker waits on lock until
 * PayServiceConnection fills payService, registers the result callback, calls Pay, unregisters,
 * clears busy and unbinds. While an earlier payment is still running, pay returns false and does
 * nothing.
 */
package com.jalvedex.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;

public final class AlixPayHelper {
    
    public static boolean inProgress = false;
    
    /**
     * Monitor shared with PayServiceConnection, which sets payService and calls notify while
     * holding it.
     */
    Integer lock = 0;
    
    IAlixPay payService = null;
    
    /**
     * Set by pay on the caller's thread and cleared by the worker thread once the payment ends.
     */
    boolean busy = false;
    
    Activity activity = null;
    
    private ServiceConnection serviceConnection = new PayServiceConnection(this);
    
    private IRemoteServiceCallback remoteCallback = new PayResultCallback(this);
    
    public boolean pay(final String payInfo, final Context context) {
        
        if (busy) {
            return false;
        }
        
        busy = true;
        
        if (payService == null) {
            context.bindService(
                    new Intent(IAlixPay.class.getName()).setPackage("com.alipay.android.app"),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        new Thread(new Runnable() {
            
            public void run() {
                try {
                    synchronized (lock) {
                        // The worker waits only when no interface is held yet; if the connection
                        // arrived before this check, it goes straight on.
                        if (payService == null)
                            lock.wait();
                    }
                    // The callback is registered before Pay and removed after it, whether Pay
                    // returns or throws.
                    payService.registerCallback(remoteCallback);
                    try {
                        //用callback获取结果
                        payService.Pay(payInfo);
                    }
                    finally {
                        payService.unregisterCallback(remoteCallback);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Ended or failed, the payment leaves the helper free and the service unbound.
                busy = false;
                try {
                    context.unbindService(serviceConnection);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        
        return true;
    }
    
    public boolean pay(String orders, Context context, Activity activity) {
        this.activity = activity;
        return pay(orders, context);
    }
    
    /**
     * Needs payService to be bound already; a RemoteException is swallowed.
     */
    public void test() {
        try {
            payService.test();
        }
        catch (RemoteException e) {
            
        }

    }

}
