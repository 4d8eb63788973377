package com.garsazo.billingmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is a process-wide singleton. dispose clears the instance, so the next getInstance builds an
 * empty manager that needs init again.
 */
public class AMABillingManager {
    private static final String TAG = "AMABillingManager";
    private static AMABillingManager instance = null;

    public static final int ALWAYS_CHOOSE_PAYMENT_METHOD = 0x01;

    // Available payment channels
    private HashMap<AMABillingChannel, AMABillingClient> mBillingSolutions;

    // Currently selected payment channel
    private AMABillingClient mActiveBillingClient;

    // Name and path of the configuration file with channels
    private final String mConfigFile = "beeHub.bin";

    // Configuration data is in the file that can be opened successfully 
    private boolean mConfiguredFromFile;

    // States of the manager
    private int mFlags;

    public static AMABillingManager getInstance()
    {
	if (instance == null)
	    instance = new AMABillingManager();
	return instance;

    }

    private AMABillingManager()
    {
	mActiveBillingClient = null;
	mBillingSolutions = new HashMap<AMABillingChannel, AMABillingClient>();
    }

    // Loads the billing data from the configuration file
    public void init(Context _context, Handler _callbackHandler)
    {
	// Parse the configuration file and fill out the amabillingclient data from it
	mConfiguredFromFile = parseConfigFile(_context, _callbackHandler);
    }

    // Free all memory
    public void dispose()
    {
	// Afterwards the channel map is null, so observer registration and setActiveBillingClient on
	// this object return false.
	mActiveBillingClient = null;
	// free clients data
	for (AMABillingClient billingClient : mBillingSolutions.values())
	{
	    billingClient.dispose();
	}
	mBillingSolutions.clear();
	mBillingSolutions = null;

	instance = null;
    }

    // Reads and parses a file containing the billing solutions configuration
    private boolean parseConfigFile(Context _context, Handler _callbackHandler)
    {
	// Each block is an int total length bLen, an int name length len, the name, a flag byte, then
	// bLen - 8 - len - 1 config bytes. bLen counts its own four bytes. Example: name "amazon" (6
	// bytes) with 10 config bytes gives bLen = 4 + 4 + 6 + 1 + 10 = 25.
	Log.d(TAG, "Parse configuration file");
	DataInputStream config;
	try {
	    InputStream is = _context.getAssets().open(mConfigFile);

	    config = new DataInputStream(is);
	    // read block length
	    int bLen = config.readInt();
	    // A negative block length ends parsing. An empty file throws EOFException on the first
	    // read, which is an IOException, so the method returns false.
	    while (bLen >= 0) 
	    {
		// read client name
		int len = config.readInt();
		byte[] name = new byte[len];
		config.read(name);
		String cName = new String(name);
		// read active flag
		boolean active = (config.readByte() == 0) ? false : true;
		// read configuration data
		byte[] confData = new byte[bLen - 8 /*dim of name length and name*/- len - 1/* flag*/];
		config.read(confData);

		// Inactive blocks are still read in full so the next length is read from the right place.
		if ( active )
		{
		    for ( int i = 0; i < AMABillingChannel.values().length; ++i)
		    {	    		
			AMABillingChannel channel = AMABillingChannel.valueOf(i);
			// The block name matches case-insensitively as a substring of the constant name, and
			// the first hit in declaration order wins. For example, "google" selects
			// CHANNEL_GOOGLE, while "channel" selects CHANNEL_NONE.
			if ( channel.toString().toLowerCase().contains(cName.toLowerCase()) )
			{
			    // The result is ignored. A repeated channel is refused by addBillingClient, so the
			    // first active block for it wins.
			    addBillingClient(_context, _callbackHandler, channel, confData);
			    break;
			}
		    }

		}

		// read next block length; end of file means all blocks were read
		try {
		    bLen = config.readInt();
		} catch (EOFException e) {
		    return true;
		}
	    }
	} catch (FileNotFoundException e) {
	    // will happen when there is no configuration file
	    Log.e(TAG, "Configuration file is missing!");
	    e.printStackTrace();
	    return false;
	} catch (IOException e) {
	    Log.e(TAG, "Configuration file is missing or is malformed!");
	    // format of file is not correct - we should no continue parse 
	    e.printStackTrace();
	    return false;
	}

	// parsed all of the channels
	return true;
    }

    // Add an observer to all of the payment channels 
    public boolean registerObserver(AMABillingObserver _observer)
    {
	Log.d(TAG, "Register observer");

	boolean retValue = true;
	// no channels have been loaded into the mBillingSolutions
	if (mBillingSolutions == null)
	    return false;

	// no channels were configured from file yet
	if (mBillingSolutions.size() == 0)
	{
	    Log.e(TAG, "There are no billing channels configured");
	    return false;
	}

	// Register the observer to all the configured channels
	for (AMABillingClient billingClient : mBillingSolutions.values())
	{
	    // If any of the registration fails, all previous returns are cancelled with the &
	    retValue &= billingClient.registerObserver(_observer);
	}

	return retValue;
    }

    // Remove an observer from all of the registered payment channels
    public boolean unregisterObserver(AMABillingObserver _observer)
    {
	Log.d(TAG, "Unregister observer");

	boolean retValue = true;
	// no channels have been loaded into the mBillingSolutions
	if (mBillingSolutions == null)
	    return false;

	// no channels were configured from file yet
	if (mBillingSolutions.size() == 0)
	{
	    Log.e(TAG, "There are no billing channels configured");
	    return false;
	}

	// Unregister the observer from all the configured channels
	for (AMABillingClient billingClient : mBillingSolutions.values())
	{
	    // If any of the unregistration fails, all previous returns are cancelled with the &
	    retValue &= billingClient.unregisterObserver(_observer);
	}

	return retValue;
    }

    // Set the active channel
    public boolean setActiveBillingClient ( AMABillingChannel channel ) 
    {
	if (mBillingSolutions == null)
	    return false;

	// An unconfigured channel returns false and also clears any previously active client.
	mActiveBillingClient = mBillingSolutions.get(channel);
	return mActiveBillingClient != null;
    }

    public boolean clearActiveBillingClient ()
    {
	if ( mActiveBillingClient != null ) {
	    mActiveBillingClient = null;
	    return true;
	}
	return false;
    }

    // Call this when an item should be bought
    public boolean requestPurchase( Context _context, String item)
    {
	boolean success;
	// There are three paths: the active client's own result; the single configured channel, chosen
	// automatically; or a chooser dialog. The single-channel path returns true whatever the
	// client's requestPurchase returns.
	if (mActiveBillingClient != null)
	{
	    // There is an active billing client defined
	    return mActiveBillingClient.requestPurchase(item);
	}
	else if (mBillingSolutions.size() == 1)
	{
	    // We only have a single channel configuration, and no active client has been defined
	    try
	    {
			Set<Map.Entry<AMABillingChannel, AMABillingClient>> set = mBillingSolutions.entrySet();
			Iterator<Map.Entry<AMABillingChannel, AMABillingClient>> i = set.iterator();
			
			// Get first (only 1) item in set
			Map.Entry<AMABillingChannel, AMABillingClient> anImplementation = i.next();
	
			// Make the first entry active by default
			setActiveBillingClient(anImplementation.getKey());
			// This cannot be null here, because the key came from the map.
			mActiveBillingClient.requestPurchase(item);

			success = true;
	    }catch(Exception e)
	    {
			e.printStackTrace();
			success = false;
	    }
		return success;
	}
	else
	{
	    // Let the user choose which payment method to use here
	    final Dialog dialog = new Dialog(_context);
	    // On the dialog path the purchase starts only on a button click, after this method has
	    // returned. Here true means only that the dialog was shown.
	    final LinearLayout ll = new LinearLayout(_context);
	    ll.setOrientation(LinearLayout.VERTICAL);

	    // If more than 1 channel are available, present all the available options
	    if (mBillingSolutions.size() > 1)
	    {
		try
		{
		    TextView tv = new TextView(_context);
		    tv.setText("Choose a payment method!");
		    tv.setPadding(10, 0, 10, 10);
		    ll.addView(tv);

		    Set<Map.Entry<AMABillingChannel, AMABillingClient>> set = mBillingSolutions.entrySet();
		    Iterator<Map.Entry<AMABillingChannel, AMABillingClient>> i = set.iterator();
			
		    // Add a button for each available channel
		    while (i.hasNext())
		    {
				final Map.Entry<AMABillingChannel, AMABillingClient> me = i.next();
		
				Button clientButton = new Button(_context);
				clientButton.setText(me.getValue().getName());
				clientButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
				    // The chosen channel stays active, so later requests skip the dialog until
				    // clearActiveBillingClient.
				    setActiveBillingClient(me.getKey());
				    dialog.dismiss();
				    mActiveBillingClient.requestPurchase(item);
		
				}
			    });
			    ll.addView(clientButton);
		    }
		    dialog.setContentView(ll);
		    dialog.show();
		    dialog.setCancelable(true);

		    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
			    Set<Map.Entry<AMABillingChannel, AMABillingClient>> set = mBillingSolutions.entrySet();
			    Iterator<Map.Entry<AMABillingChannel, AMABillingClient>> i = set.iterator();
			    // The cancel goes to whichever client the HashMap yields first, with a null item
			    // id. Observers registered through this manager sit on every client, so they hear
			    // it either way.
			    Map.Entry<AMABillingChannel, AMABillingClient> didNotLoadClient = i.next();
			    didNotLoadClient.getValue().notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, null);
			}
		    });
		    success = true;
		}catch(Exception e)
		{
		    e.printStackTrace();
		    success = false;
		}
	    }
	    else
	    {

		// With no configured channels the user sees a notice and false is returned.
		TextView tv = new TextView(_context);
		tv.setText("No active payment method!");
		tv.setPadding(10, 0, 10, 10);
		ll.addView(tv);
		dialog.setContentView(ll);
		dialog.show();
		dialog.setCancelable(true);
		success = false;
	    }
	}
	return success;
    }

    private boolean addBillingClient(Context _context, Handler _callbackHandler, AMABillingChannel _channel, byte[] _config)
    {
	Log.d(TAG,"Add channel:" + _channel);

	boolean retValue = false;
	if (mBillingSolutions.containsKey(_channel))
	{
	    Log.w(TAG, "Channel " + _channel + "already added");
	    return false;
	}

	AMABillingClient billingClient;
	try
	{
	    // Order matters: configure before init. A null instance makes configChannel throw
	    // NullPointerException, which is caught, so the channel is left out.
	    billingClient = _channel.createBillingClientInstance(_context, _callbackHandler);
	    billingClient.configChannel(_config);
	    billingClient.init();
	}catch ( NullPointerException e )
	{
	    e.printStackTrace();
	    return retValue;
	}
	catch ( SecurityException e)
	{
	    e.printStackTrace();
	    return retValue;
	}
	catch ( InvalidParameterException e )
	{
	    e.printStackTrace();
	    return retValue;
	}

	retValue = true;

	// The client is stored only after configuration and init both succeeded.
	mBillingSolutions.put(_channel, billingClient);

	return retValue;
    }
}
