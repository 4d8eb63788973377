package com.garsazo.billingmanager;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

/**
 * Subclasses must call super(...) and super.dispose(). After dispose the observer list is null, so
 * register, unregister and notify return false. The client is not meant to be reused.
 */
public abstract class AMABillingClient {
    private static final String TAG = "AMABillingClient";

    // This is the name used to identify the channel, e.g. for logging purposes
    protected String mName;
    protected Activity mActivity;
    protected Handler mHandler;
    protected boolean mbSupported;

    // List of observers that are notified of purchase state transitions initiated on the current channel
    protected ArrayList<AMABillingObserver> mBillingObserver;

    public AMABillingClient(Activity _activity, Handler _handler)
    {
	mActivity = _activity;
	mHandler = _handler;
	mbSupported = true;
	mBillingObserver = new ArrayList<AMABillingObserver>();
    }

    public String getName()
    {
	return mName;
    }

    public void setName(String _name)
    {
	mName = _name;
    }

    /*
     * Initialize the client
     **/
    public void init()
    {
    }

    /*
     * Initiate the purchase process
     */
    public abstract boolean requestPurchase(String item);

    /*
     * Register an observer to the current AMABillingClient, if it was not
     * already registered.
     * Notification of an observer includes informations about the state of a purchase transition that is in progress:
     * new purchase, item activated etc.
     * 
     * This is the queuing/delegation involved in the AMABillingManager->AMABillingClient->AMABillingObserver sequence of notification:
     * 1. AMABillingManager requests the purchase to the AMABillingClient that owns the payment channel
     * 2. AMABillingClient handles the SDK specific behaviour 
     * 3. AMABillingClient notifies all registered observers about the entering of new states,
     *    either in between transitions (e.g. new purchase) or at the end (success/fail purchase).
     * 
     * @param		_observer	Observer to be registered
     * @return		true if obsevrer was registered successfully, false otherwise
     */
    public boolean registerObserver(AMABillingObserver _observer)
    {
	Log.d(TAG, "Register observer");

	// A null observer is refused and never stored.
	if (_observer == null)
	{
	    Log.e(TAG, "Observer is null!");
	    return false;
	}

	if (mBillingObserver == null)
	{
	    return false;
	}

	// Check if observer was already registered
	if (mBillingObserver.contains(_observer))
	{
	    Log.w(TAG, "Observer already registered");
	    // Duplicates are judged by equals(). This false makes the manager's combined result false
	    // when any channel already had the observer.
	    return false;
	}

	// Everything check out, so add the observer
	return mBillingObserver.add(_observer);
    }

    /*
     * Unregister a previously added observer from the current AMABillingClient
     * 
     * @return	true if the observer was unregistered successfully, false otherwise
     */
    public boolean unregisterObserver(AMABillingObserver _observer)
    {
	Log.d(TAG, "Unregister observer");

	if (_observer == null)
	{
	    Log.e(TAG, "Observer is null!");
	    return false;
	}

	if (mBillingObserver == null)
	{
	    return false;
	}

	// If observer was not found, then there is an error, usually already handled
	if ( !mBillingObserver.contains(_observer) )
	{
	    Log.w(TAG, "The observer is not registered to this channel or it was already unregistered");
	    return false;
	}

	return mBillingObserver.remove(_observer);
    }

    /*
     * Notify all of the observers currently registered with the active billing client about the state transition
     */
    public boolean notifyPurchaseStateChanged(AMAPaymentStatus _state, Object _data)
    {
	Log.d(TAG, "Purchase state changed:" + _state);

	// Check if an observer is registered
	if (mBillingObserver == null)
	{
	    return false;
	}

	// With no observers the state change is dropped, not queued.
	if (mBillingObserver.size() == 0)
	{
	    Log.e(TAG, "There is no observer registered for this channel");
	    return false;
	}

	// _data must be a String or null; any other type throws ClassCastException here.
	String itemID = (String)_data;

	// Call the method that all of the observers implement
	for (AMABillingObserver aBillingObserver : mBillingObserver)
	{
	    // Every observer gets both callbacks for every state, intermediate ones like
	    // PAYMENT_STATUS_SENT included. Changing the observer list from inside a callback throws
	    // ConcurrentModificationException.
	    aBillingObserver.onPurchaseFinished(_state, itemID);
	    aBillingObserver.onPurchaseStateChanged(_state, itemID);
	}
	return true;
    }

    /*
     * Parse and use the channel specific configuration data
     **/
    public abstract void configChannel(byte[] _config);

    /*
     * Release the observers and the held references
     */
    public void dispose()
    {
    	if ( mBillingObserver != null ) {
    		mBillingObserver.clear();
    	}

	// Set all pointers as null
	mBillingObserver = null;
	mActivity = null;
	mHandler = null;
    }

}
