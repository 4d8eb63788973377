package com.samsungapps.plasma;

/**
 * Stand-in (see Plasma): what the purchase library tells the app about a purchase.
 */
public interface PlasmaListener {
    /** resultCode 0: the purchase screen is open; otherwise it failed to open. */
    void onPurchaseItemInitialized(int transactionId, int resultCode, PurchaseTicket purchaseTicket);

    /** resultCode 0: paid, 100: canceled by the user; otherwise failed. */
    void onPurchaseItemFinished(int transactionId, int resultCode, PurchasedItemInformation purchasedItem);
}
