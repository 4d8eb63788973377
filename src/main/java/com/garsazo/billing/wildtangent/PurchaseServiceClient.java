package com.garsazo.billing.wildtangent;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.security.SecureRandom;

/**
 * A service that binds to the games app's purchase service, sends it a request over a Messenger
 * and handles the replies. Confirm, cancel and invalid-item replies each end with stopSelf and
 * unbind.
 */
public abstract class PurchaseServiceClient extends Service {
    private static final String TAG = "PurchaseServiceClient";
    private String _itemName;
    private Context _context;
    private Messenger _serviceMessenger;
    private Messenger _handlerMessenger;
    private PurchaseServiceConnection _serviceConnection;
    private int _nonce;
    private RedemptionRequestVerifier _verifier;

    public PurchaseServiceClient(Context context, String itemName) {
        _context = context;
        _serviceConnection = new PurchaseServiceConnection(context);
        // Each instance draws a fresh random nonce and sends it in every outgoing message. When
        // signatures are on, _verifier checks it against the item data of the reply.
        _nonce = new SecureRandom().nextInt();
        _verifier = new RedemptionRequestVerifier(_nonce);
        _itemName = itemName;
    }

    /**
     * Empty constructor used when Android instantiates the service. If you are using the
     * PurchaseServiceClient in your own service, please use the constructor
     * with a Context parameter instead of this one.
     */
    public PurchaseServiceClient() {
        // _context and _serviceConnection stay null here; onStartCommand or bind fills them before
        // use.
        _nonce = new SecureRandom().nextInt();
        _verifier = new RedemptionRequestVerifier(_nonce);
    }

    public static void startService(Context context, String itemName) {
        Intent serviceIntent = new Intent();
        // The class started is GameSettings.ITEM_GRANTER, and the item name rides in the same
        // extra that onStartCommand reads back.
        serviceIntent.setClass(context, GameSettings.ITEM_GRANTER);
        serviceIntent.putExtra("com.wildtangent.igp.i", itemName);
        context.startService(serviceIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        _serviceConnection = new PurchaseServiceConnection(this);
        _context = this;
        _itemName = intent.getStringExtra("com.wildtangent.igp.i");
        // This is set before bind so the new connection opens with a reconnect request. bind only
        // supplies a start-purchase message when none is set.
        _serviceConnection.firstMessage = createMessage(WtConstants.WHAT_RECONNECT_TO_SERVICE);
        Log.d(TAG, "onStartCommand, Service has started with item name " + _itemName);

        bind();
        return super.onStartCommand(intent, flags, startId);
    }

    public boolean bind() {
        boolean ok = true;
        // When not bound, resolve the games app and bind; firstMessage is sent once the connection
        // is up. When already bound, send a start-purchase request straight away.
        if (!isBound()) {
            Log.d(TAG, "bind() called and client is not currently bound to service");
            if (_context == null) {
                // In case our empty constructor was used, instead of one with a context.
                _context = getApplicationContext();
            }

            if (_serviceConnection == null) {
                _serviceConnection = new PurchaseServiceConnection(_context);
            }

            if (_serviceConnection.firstMessage == null) {
                _serviceConnection.firstMessage = createMessage(WtConstants.WHAT_START_PURCHASE);
            }


            Intent intent = new Intent("com.wildtangent.igp.InGamePurchaseService.BIND");
            // A service intent names its app: the games app that serves the action, if installed.
            ResolveInfo gamesApp = _context.getPackageManager().resolveService(intent, 0);
            if (gamesApp == null) {
                Log.e(TAG, "No games app to bind to");
                _serviceConnection = null; // never bound, so nothing to unbind
                return false;
            }
            intent.setPackage(gamesApp.serviceInfo.packageName);
            _context.startService(intent); // Explicitly start the service before binding
            ok = _context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);

            if (!ok) {
                Log.e(TAG, "Failed to bind to service");
                unbind();
            }
        } else {

            Log.d(TAG, "bind() called and client is already bound to service");

            Message msg = createMessage(WtConstants.WHAT_START_PURCHASE);

            try {
                // isBound implies _serviceMessenger is set: both are set in onServiceConnected and
                // cleared together in onServiceDisconnected.
                _serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "We were bound, but the process died as we called it");
                ok = false;
            }
        }
        return ok;
    }

    public void unbind() {
        if (_serviceConnection != null) {
            _context.unbindService(_serviceConnection);
            _serviceConnection.boundToService = false;
            _serviceConnection = null;
        }
    }

    public boolean isBound() {
        return _serviceConnection != null && _serviceConnection.boundToService;
    }

    private Message createMessage(int msgId) {
        Message msg = Message.obtain(null, msgId);
        Bundle msgData = msg.getData();
        msgData.putInt("com.wildtangent.igp.version", WtConstants.INTERFACE_VERSION);
        msgData.putString("com.wildtangent.igp.pn", GameSettings.getPartnerName());
        msgData.putString("com.wildtangent.igp.sn", GameSettings.getSiteName());
        msgData.putString("com.wildtangent.igp.gn", GameSettings.getGameName());
        msgData.putString("com.wildtangent.igp.i", _itemName);
        msgData.putString("com.wildtangent.igp.uid", getGameUserId());
        // The int nonce is widened to long here, so the receiver must read it as a long.
        msgData.putLong("com.wildtangent.igp.nonce", _nonce);
        msgData.putBoolean("com.wildtangent.igp.signature", GameSettings.isUsingSignatures());
        // _handlerMessenger is null until the first connect. PurchaseServiceConnection.sendMessage
        // sets replyTo again at send time, so firstMessage still carries the reply channel.
        msg.replyTo = _handlerMessenger;
        return msg;
    }

    /**
     * Returning null means no client can bind to this service; it can only be started.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        // Not used.
        return null;
    }


    /**
     * Called when we successfully purchase or redeem a game item. The implementer of this interface should ensure
     * the user gets the item data.
     *
     * @param context            the context of an Activity
     * @param itemDataJsonString the JSON string with the item data
     * @return String An Error string if there was a problem granting the item (will be displayed to the user). Otherwise returns null.
     */
    abstract public String grantItem(Context context, String itemDataJsonString);

    /**
     * Called when the user cancels the purchase
     *
     * @param context the context of an Activity
     * @return String An Error string if there was a problem canceling the item (will be displayed to the user). Otherwise returns null.
     */
    abstract public String cancelItem(Context context);


	/**********************************************************************
	 * Called when the purchase service reports an invalid item request
	 *
	 * @param context the context of an Activity
	 * @return String An Error string if there was a problem handling the item (will be displayed to the user). Otherwise returns null.
	 */
	abstract public String invalidItem(Context context);


    /**
     * Gets a user id.
     * The implementer of this interface should return a non-null string
     * if you support a user or account ID.
     *
     * @return a user identifier
     */
    abstract public String getGameUserId();

    /**
     * Created in onServiceConnected, which runs on the main thread, so replies are handled there.
     */
    private class PurchaseMessageHandler extends Handler {
        private Context _context;

        public PurchaseMessageHandler(Context context) {
            _context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Received message from purchase service: " + msg.what);
            // Codes 2, 3 and 7 end the service and the binding. An unknown code leaves both as
            // they are.
            switch (msg.what) {
                case 2: { // confirm purchase
                    confirmPurchase(msg);
                    Log.i(TAG, "Purchase confirmed");
                    break;
                }
                case 3: { // cancel purchase
                    Log.i(TAG, "Purchase cancelled - shutting down game service");
                    cancelItem(_context); // Implementers of this class will have their cancelItem called

                    stopSelf();
                    unbind();
                    break;
                }


				case 7: { // invalid item

					Log.e( TAG, "Received invalid request message from purchase service!");

					invalidItem(_context);

					//terminate the service
					stopSelf();
					//unbind from the service
					unbind();

					break;
				}

                default: {
                    Log.e(TAG, "Unexpected message from purchase service: " + msg.what);
                    break;
                }
            }
        }

        private void confirmPurchase(Message messageFromGamesApp) {
            // With signatures off, ok starts true and the item is granted without checks. With
            // them on, the nonce and then the signature must both pass before grantItem runs, and
            // a failure of either leaves ok false.
            boolean ok = GameSettings.isUsingSignatures() ? false : true;
            Bundle data = messageFromGamesApp.getData();

            String itemDataJsonString = data.getString("com.wildtangent.igp.item_data");
            String signature = data.getString("com.wildtangent.igp.signature");
            String transactionId = data.getString("com.wildtangent.igp..transaction_id");
            Log.d(TAG, "Confirm purchase, transaction ID: " + transactionId);
            boolean granted = false;
            String errorText = null;

            if (!ok) {
                if (_verifier.verifyNonce(itemDataJsonString)) {
                    if (_verifier.verifySignature(itemDataJsonString, signature)) {
                        Log.d(TAG, "Signature valid");
                        ok = true;
                        errorText = grantItem(_context, itemDataJsonString);
                        if (errorText == null) {
                            granted = true;
                        } else {
                            granted = false;
                        }
                    } else {
                        Log.e(TAG, "Signature invalid!");
                    }
                } else {
                    Log.e(TAG, "Nonce invalid!");
                }
            } else {
                //Skipping signature verification

                errorText = grantItem(_context, itemDataJsonString);
                if (errorText == null) {
                    granted = true;
                } else {
                    granted = false;
                }
            }

            // Outcomes: a granted item gives reply 4. A failed nonce or signature check gives
            // reply 6 with "Invalid Signature". A grant that returned error text gives reply 6
            // carrying that text.
            if (ok && granted) {
                Log.d(TAG, "Sending redemption confirmation to games app");
                sendConfirmationMessage(messageFromGamesApp);
            } else {
                if (!ok) {
                    Log.d(TAG, "Signature wasn't valid! Sending error message to games app");
                    sendErrorMessage(messageFromGamesApp, "Invalid Signature");
                } else if (!granted) {
                    Log.d(TAG, "Item grant failed! Sending error message to games app");
                    sendErrorMessage(messageFromGamesApp, errorText);
                }
            }

            // Every confirmation ends the service and the binding whatever the outcome, so one
            // instance serves one purchase.
            stopSelf();
            unbind();
        }

        private void sendConfirmationMessage(Message messageFromGamesApp) {
            // 4: purchase confirmation response
            sendMessageToGamesApp(messageFromGamesApp, 4, null);
        }

        private void sendErrorMessage(Message messageFromGamesApp, String errorText) {
            // 6: error message response
            sendMessageToGamesApp(messageFromGamesApp, 6, errorText);
        }

        private void sendMessageToGamesApp(Message messageFromGamesApp, int messageId, String errorText) {
            // Without replyTo the games app gets no reply at all; only a log line records it.
            if (messageFromGamesApp.replyTo != null) {
                Log.d(TAG, "Sending item redemption confirmation message");
                Message msg = Message.obtain(null, messageId);
                if (errorText != null) {
                    Bundle data = new Bundle();
                    data.putString("com.wildtangent.igp.error_text", errorText);
                    msg.setData(data);
                }
                try {
                    messageFromGamesApp.replyTo.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to send item redemption confirmation message: " + e.getMessage());
                }
            } else {
                Log.e(TAG, "No replyTo, so we can't send the message back to the purchase activity");
            }
        }
    }

    private class PurchaseServiceConnection implements ServiceConnection {
        public Message firstMessage;
        public boolean boundToService;
        private Context _context;

        public PurchaseServiceConnection(Context context) {
            _context = context;
        }

        public void sendMessage(Message msg) {
            // The connection is marked bound before sending, so a failed send still leaves isBound
            // true.
            boundToService = true;
            msg.replyTo = _handlerMessenger;
            try {
                _serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to send message", e);
            }
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Connected!");
            _serviceMessenger = new Messenger(service);
            // Each connection gets a new handler messenger, and later messages carry this one as
            // replyTo.
            _handlerMessenger = new Messenger(new PurchaseMessageHandler(_context));
            sendMessage(firstMessage);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "Disconnected!");
            // The connection stays registered after a disconnect. The system may call
            // onServiceConnected again, which resends firstMessage.
            _serviceMessenger = null;
            boundToService = false;
        }
    }
}
