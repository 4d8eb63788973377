package com.samsungapps.plasma;

/**
 * Stand-in (see Plasma): the ticket of a purchase the store has opened.
 */
public class PurchaseTicket {
    private final String purchaseId;

    PurchaseTicket(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }
}
