/*
 * Connects the WildTangent in-game purchase service to the generic billing manager. The
 * constructor seeds five string attributes with defaults, configChannel overwrites the ones named
 * in a binary config blob, and init hands them to GameSettings, so configChannel must run before
 * init. requestPurchase makes a new ItemGranter, reports PAYMENT_STATUS_SENT to observers and
 * binds to the service; dispose unbinds it.
 */
package com.garsazo.billing.wildtangent;

import android.app.Activity;
import android.os.Handler;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAPaymentStatus;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class WildTangentClient extends AMABillingClient {
    private static final String TAG = "WildTangentClient";
    private static final String NAME = "WildTangent";
    private static final int WT_NO_GAMES_APP_DIALOG_ID = 3;

    // the client whose purchases an ItemGranter started as a service grants
    static WildTangentClient instance;

    private PurchaseServiceClient _client;
    // array of attributes taken from configuration file and passed
    private HashMap<String,Object> attributes = new HashMap<String, Object>();

    public WildTangentClient(Activity _act, Handler _handler) {
	super(_act, _handler);
	// Each construction replaces the static reference, so it points to the most recently built
	// client.
	instance = this;
	setName(NAME);

	attributes.put("PARTNER_NAME", "");
	attributes.put("SITE_NAME", "");
	attributes.put("GAME_NAME", "");
	// Kept as a string and turned into a boolean in init; any value other than "true" (ignoring
	// case) means false.
	attributes.put("USE_SIGNATURES", "false");
	attributes.put("WT_SIGNATURE", "");
    }

    @Override
    public void init() {
	// initialize app settings
	super.init();
	// Reads whatever the attributes hold at this moment, which is the defaults unless
	// configChannel ran first.
	GameSettings.initGameSettings(
		(String) attributes.get("PARTNER_NAME"),
		(String) attributes.get("SITE_NAME"),
		(String) attributes.get("GAME_NAME"),
		Boolean.parseBoolean((String) attributes.get("USE_SIGNATURES")),
		(String) attributes.get("WT_SIGNATURE"));
    }

    @Override
    public boolean requestPurchase(String item) {
	_client = new ItemGranter(mActivity, item, this);
	notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SENT, item);
	boolean bBinded = false;
	try {
	    // The calling thread sleeps 200 ms before binding and again after it.
	    Thread.yield();
	    Thread.sleep(200);
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
	bBinded = _client.bind();
	try {
	    Thread.yield();
	    Thread.sleep(200);
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}

	// Dialog id 3 must be handled by the activity's own dialog creation; the method returns true
	// whether or not binding succeeded.
	if (!bBinded) {
	    mActivity.runOnUiThread(new Runnable() {
		public void run() {
		    mActivity.showDialog(WT_NO_GAMES_APP_DIALOG_ID);
		}
	    });
	}

	return true;
    }

    @Override
    public void configChannel(byte[] _config) {
	// parse configuration data
	ByteBuffer buf = ByteBuffer.wrap(_config);
	// Blob layout, with big-endian ints as ByteBuffer defaults: key length, key bytes, attribute
	// count, then per attribute name length, name bytes, value length, value bytes. For
	// "GAME_NAME" the name length is 9.
	int keyLenght = buf.getInt();
	byte[] key = new byte[keyLenght];
	buf.get(key);
	int attrNo = buf.getInt();
	for (int i = 0; i < attrNo; i++) {
	    int nameL = buf.getInt();
	    byte[] attrName = new byte[nameL];
	    buf.get(attrName);
	    String name = new String(attrName);
	    int valL = buf.getInt();
	    byte[] attrVal = new byte[valL];
	    buf.get(attrVal);
	    String val = new String(attrVal);

	    // check if we have this attribute and set its value
	    Set<String> keys = attributes.keySet();
	    Iterator<String> it = keys.iterator();
	    while (it.hasNext()) {
		String tag = it.next();
		// Matching ignores case, and names other than the five seeded keys are dropped.
		if (tag.toLowerCase().equalsIgnoreCase(name))
		    attributes.put(tag, val);
	    }
	}
    }

    @Override
    public void dispose() {
	super.dispose();
	// Unbinding once and clearing the field keeps a second dispose from unbinding again.
	if (_client != null) {
	    _client.unbind();
	    _client = null;
	}
    }

}
