/*
 * Drives the market's in-app billing service over a bound interface. Each public call wraps a
 * request object whose execute sends it at once when marketService is bound; otherwise it starts a
 * bind and queues the request in pendingRequests. onServiceConnected stores the interface and
 * drains that queue. Requests that return a request id wait in sentRequests until a RESPONSE_CODE
 * intent arrives through onStart and handleCommand. Purchase state broadcasts are verified by
 * Security, passed to the app observer, and their notification ids are confirmed back to the
 * market. marketService and both request collections are static, so every instance shares them.
 */
package com.jalvedex.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.jalvedex.cache.BillingConstants;
import com.jalvedex.cache.BillingObserver;
import com.jalvedex.cache.BillingProvider;
import com.jalvedex.cache.Logger;
import com.jalvedex.cache.MarketBillingService;
import com.jalvedex.cache.Security;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection {

    /**
     * Null until a connection arrives, and again after a disconnect or remote error. sendRequest
     * treats null as "not connected".
     */
    private static MarketBillingService marketService;

    /**
     * FIFO queue of requests waiting for a connection; runPendingRequests sends them from the head
     * in order.
     */
    private static LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();

    /**
     * Keyed by the market's request id. An entry is removed when its response code arrives.
     */
    private static HashMap<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();

    static {
        new SecureRandom();
    }

    /**
     * The app's own billing observer, told of each order the market reports.
     */
    private static BillingObserver appObserver;

    public static void register(BillingObserver observer) {
        // Only one observer is held, and a later call replaces it. This observer receives purchase
        // state changes only; the other callbacks go to BillingProvider's observer.
        appObserver = observer;
    }

    private String packageName;

    private final Context mContext;

    /**
     * Used when the system creates the service. packageName is filled in later, in onCreate.
     */
    public BillingService() {
        // Used as a Service
        mContext = this;
    }

    /**
     * Used when the app drives billing from its own Context; the package name is taken at once.
     */
    public BillingService(Context context) {
        mContext = context;
        packageName = context.getPackageName();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        // For Service
        packageName = getPackageName();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        marketService = MarketBillingService.Stub.asInterface(service);
        // Requests queued while the bind was in progress are sent now.
        runPendingRequests();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w("BillingService", "Billing service disconnected");
        // With the interface cleared, the next execute rebinds instead of sending.
        marketService = null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.i("start billing service: %s, %s", intent, startId);
        // A null intent carries no command, so the service only unbinds from the market.
        if (intent == null) {
            unbind();
            return;
        }
        handleCommand(intent, startId);
    }

    private boolean bindToMarketBillingService() {
        try {
            // A service intent names its app: the market's.
            Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND")
                    .setPackage("com.android.vending");

            // Returns false both when bindService refuses and on a SecurityException; execute then
            // reports failure to its caller.
            if (mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                return true;
            }
            Log.e("BillingService", "Could not bind to service.");
        } catch (SecurityException e) {
            Log.e("BillingService", "Security exception: " + e);
        }
        return false;
    }

    private void checkResponseCode(long requestId, BillingConstants.ResponseCode responseCode) {
        // An unknown id, such as the -1 default from handleCommand, finds no request. The entry is
        // removed whether or not onResponse ran.
        BillingRequest request = sentRequests.get(requestId);
        if (request != null) {
            request.onResponse(responseCode);
        }
        sentRequests.remove(requestId);
    }

    /**
     * Sends from the head until one fails. On failure it rebinds and returns, leaving that request
     * and the rest queued in order. Once the queue is empty it calls stopSelf with the highest
     * startId sent: for startIds -1, 3 and 5 that is stopSelf(5). If only -1 requests were sent,
     * it stops nothing.
     */
    private void runPendingRequests() {
        int maxStartId = -1;
        BillingRequest request;
        while ((request = pendingRequests.peek()) != null) {
            if (request.sendRequest()) {
                pendingRequests.remove();
                if (maxStartId < request.startId) {
                    maxStartId = request.startId;
                }
            } else {
                bindToMarketBillingService();
                return;
            }
        }
        if (maxStartId >= 0) {
            stopSelf(maxStartId);
        }
    }

    public void unbind() {
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound;
            // swallowing it lets unbind be called in any state.
            mContext.unbindService(this);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * One call to the market. Subclasses build the bundle in submit, and execute decides whether
     * to send now or queue.
     */
    abstract class BillingRequest {
        private long requestId;

        private BillingService owner = BillingService.this;

        /**
         * Null means an ordinary in-app item. "subs" changes the API version and adds ITEM_TYPE.
         */
        protected String productType = null;

        /**
         * The service start that caused this request, or -1 for calls made directly by the app.
         * runPendingRequests uses it to choose the stopSelf argument.
         */
        final int startId;

        public BillingRequest(int startId) {
            this.startId = startId;
        }

        /**
         * Returns true when the request was sent, or queued behind a successful bind. Returns
         * false only when no connection exists and binding fails.
         */
        public final boolean execute() {
            if (sendRequest()) {
                return true;
            }
            if (owner.bindToMarketBillingService()) {
                pendingRequests.add(this);
                return true;
            }
            return false;
        }

        /**
         * Returns true whenever submit ran without a RemoteException, even if the id is negative.
         * Only ids of 0 or more are kept for a later response.
         */
        public final boolean sendRequest() {
            if (marketService != null) {
                try {
                    requestId = submit();
                    if (requestId >= 0) {
                        sentRequests.put(requestId, this);
                    }
                    return true;
                } catch (RemoteException e) {
                    onRemoteError(e);
                }
            }
            return false;
        }

        protected void parseResponseCode(Bundle response) {
            BillingConstants.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
        }

        /**
         * Clearing marketService makes the next request rebind rather than reuse a dead interface.
         */
        protected void onRemoteError(RemoteException e) {
            Log.w("BillingService", "remote billing service crashed");
            marketService = null;
        }

        /**
         * Must return the market's request id, or a negative value when no response code will
         * follow.
         */
        protected abstract long submit() throws RemoteException;

        protected void onResponse(BillingConstants.ResponseCode response) {
        }

        /**
         * Returns 2 only when BillingProvider reports v2 support and productType is "subs". A
         * "subs" request without v2 support gets 1.
         */
        private int getVersion() {
            if (!BillingProvider.getBilling().billingV2Supported())
                return 1;
            return "subs".equals(productType) ? 2 : 1;
        }

        /**
         * Sets the method, API version and, for subscriptions, ITEM_TYPE. Each caller then adds
         * PACKAGE_NAME and its own fields.
         */
        protected final Bundle newRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            Logger.d("billing version: %d", getVersion());
            request.putInt("API_VERSION", getVersion());
            Logger.d("product type: %s", productType);
            if ("subs".equals(productType)) {
                request.putString("ITEM_TYPE", "subs");
            }
            return request;
        }
    }

    /**
     * Comes from BillingProvider, separate from appObserver; support, purchase and restore
     * responses are reported here.
     */
    public BillingObserver getObserver() {
        return BillingProvider.getBilling().getObserver();
    }

    public boolean checkBillingSupported(String type) {
        return new CheckBillingSupportedRequest(type).execute();
    }

    public boolean requestPurchase(String itemId, String productType) {
        return new RequestPurchaseRequest(itemId, productType).execute();
    }

    public boolean requestPurchase(String itemId) {
        return new RequestPurchaseRequest(itemId).execute();
    }

    public boolean confirmNotifications(int startId, String[] notificationIds) {
        return new ConfirmNotificationsRequest(startId, notificationIds).execute();
    }

    private boolean getPurchaseInformation(int startId, String[] notificationIds) {
        return new GetPurchaseInformationRequest(startId, notificationIds).execute();
    }

    /**
     * Actions that match none of the four branches are ignored.
     */
    public void handleCommand(Intent intent, int startId) {
        String action = intent.getAction();
        if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
            confirmNotifications(startId, intent.getStringArrayExtra("notification_id"));
        } else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            // The single id is wrapped in an array. If the extra is absent, the array holds one
            // null.
            getPurchaseInformation(startId, new String[] { notifyId });
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            purchaseStateChanged(startId, signedData, signature);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            long requestId = intent.getLongExtra("request_id", -1L);
            // A missing code extra defaults to RESULT_ERROR's ordinal, which valueOf then
            // converts.
            int responseCodeIndex = intent.getIntExtra("response_code",
                    BillingConstants.ResponseCode.RESULT_ERROR.ordinal());
            BillingConstants.ResponseCode responseCode = BillingConstants.ResponseCode.valueOf(responseCodeIndex);
            checkResponseCode(requestId, responseCode);
        }
    }

    private void purchaseStateChanged(int startId, String signedData, String signature) {
        // A null result drops the broadcast without telling the observer or confirming anything.
        ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
        if (purchases == null) {
            return;
        }
        ArrayList<String> notifyList = new ArrayList<String>();
        // Every verified purchase goes to appObserver when one is registered. Its notification id
        // is collected only when present.
        for (Security.VerifiedPurchase vp : purchases) {
            if (vp.notificationId != null) {
                notifyList.add(vp.notificationId);
            }
            if (appObserver != null) {
                appObserver.onPurchaseStateChange(vp.purchaseState, vp.productId, signedData, signature);
            }
        }
        // All collected ids are confirmed in one request under the same startId.
        if (!notifyList.isEmpty()) {
            String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
            confirmNotifications(startId, notifyIds);
        }
    }

    /**
     * Builds its own bundle instead of using newRequestBundle, so "subs" gets version 2 even
     * without v2 support. The answer goes straight to the observer.
     */
    final class CheckBillingSupportedRequest extends BillingRequest {
        private BillingService owner;

        public CheckBillingSupportedRequest(String type) {
            super(-1);
            owner = BillingService.this;
            this.productType = type;
        }

        @Override
        protected final long submit() throws RemoteException {
            try {
                int version = 1;
                Bundle request = new Bundle();
                request.putString("BILLING_REQUEST", "CHECK_BILLING_SUPPORTED");

                if ("subs".equals(productType)) {
                    version = 2;
                    request.putString("ITEM_TYPE", productType);
                }
                request.putInt("API_VERSION", version);
                request.putString("PACKAGE_NAME", owner.packageName);

                Bundle response = marketService.sendBillingRequest(request);
                int codeValue = response.getInt("RESPONSE_CODE");

                // Supported only when the code equals RESULT_OK's ordinal; any other code reports
                // false.
                boolean result = codeValue == BillingConstants.ResponseCode.RESULT_OK.ordinal();

                BillingObserver observer = owner.getObserver();
                if (observer != null)
                    observer.onBillingSupported(result, productType);

                // Returning the invalid id means this request is never placed in sentRequests.
                return BillingConstants.INVALID_REQUEST_ID;

            } catch (Exception e) {
                // Any other exception is turned into a RemoteException, so it takes the
                // onRemoteError path and later calls rebind.
                if (e instanceof RemoteException)
                    throw ((RemoteException) e);
                throw new RemoteException();
            }
        }
    }

    final class ConfirmNotificationsRequest extends BillingRequest {
        private BillingService owner;

        private String[] notificationIds;

        public ConfirmNotificationsRequest(int startId, String[] notificationIds) {
            super(startId);
            owner = BillingService.this;
            this.notificationIds = notificationIds;
        }

        @Override
        protected final long submit() throws RemoteException {
            Bundle request = newRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putString("PACKAGE_NAME", owner.packageName);
            request.putStringArray("NOTIFY_IDS", notificationIds);
            Bundle response = marketService.sendBillingRequest(request);
            parseResponseCode(response);
            // Without a REQUEST_ID in the response, the invalid id is returned and nothing is
            // tracked.
            return response.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID);
        }
    }

    final class GetPurchaseInformationRequest extends BillingRequest {
        private long nonce;

        private BillingService owner;

        private String[] notificationIds;

        public GetPurchaseInformationRequest(int startId, String[] notificationIds) {
            super(startId);
            owner = BillingService.this;
            this.notificationIds = notificationIds;
        }

        @Override
        protected final void onRemoteError(RemoteException e) {
            super.onRemoteError(e);
            Security.removeNonce(nonce);
        }

        @Override
        protected final long submit() throws RemoteException {
            nonce = Security.generateNonce();
            Bundle request = newRequestBundle("GET_PURCHASE_INFORMATION");
            request.putString("PACKAGE_NAME", owner.packageName);
            request.putLong("NONCE", nonce);
            request.putStringArray("NOTIFY_IDS", notificationIds);
            Bundle response = marketService.sendBillingRequest(request);
            parseResponseCode(response);
            return response.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID);
        }
    }

    public final class RequestPurchaseRequest extends BillingRequest {
        private BillingService owner;

        public final String itemId;

        public RequestPurchaseRequest(String itemId) {
            super(-1);
            owner = BillingService.this;
            this.itemId = itemId;
        }

        public RequestPurchaseRequest(String itemId, String productType) {
            super(-1);
            owner = BillingService.this;
            this.itemId = itemId;
            this.productType = productType;
        }

        @Override
        protected final long submit() throws RemoteException {
            Bundle request = newRequestBundle("REQUEST_PURCHASE");
            request.putString("PACKAGE_NAME", owner.packageName);
            request.putString("ITEM_ID", itemId);
            Bundle response = marketService.sendBillingRequest(request);
            // A missing PURCHASE_INTENT returns the invalid id, so no response code is awaited for
            // this request.
            PendingIntent purchaseIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");

            long id;
            if (purchaseIntent == null) {
                Log.e("BillingService", "Error with requestPurchase");
                id = BillingConstants.INVALID_REQUEST_ID;
            } else {
                Intent intent = new Intent();
                if (owner.getObserver() != null) {
                    // The observer receives the market's PendingIntent together with a new empty
                    // Intent to launch the buy page.
                    owner.getObserver().startBuyPageActivity(purchaseIntent, intent);
                }
                id = response.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID);
            }
            return id;
        }

        @Override
        protected final void onResponse(BillingConstants.ResponseCode response) {
            if (owner.getObserver() != null)
                owner.getObserver().onRequestPurchaseResponse(this, response);
        }
    }

    public final class RestoreTransactionsRequest extends BillingRequest {
        private long nonce;

        private BillingService owner;

        public RestoreTransactionsRequest() {
            super(-1);
            owner = BillingService.this;
        }

        @Override
        protected final void onRemoteError(RemoteException e) {
            super.onRemoteError(e);
            Security.removeNonce(nonce);
        }

        @Override
        protected final long submit() throws RemoteException {
            nonce = Security.generateNonce();
            Bundle request = newRequestBundle("RESTORE_TRANSACTIONS");
            request.putString("PACKAGE_NAME", owner.packageName);
            request.putLong("NONCE", nonce);
            Bundle response = marketService.sendBillingRequest(request);
            parseResponseCode(response);
            return response.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID);
        }

        @Override
        protected final void onResponse(BillingConstants.ResponseCode response) {
            if (owner.getObserver() != null)
                owner.getObserver().onRestoreTransactionsResponse(this, response);
        }
    }

    public boolean restoreTransactions() {
        return new RestoreTransactionsRequest().execute();
    }
}
