package com.samsungapps.plasma;

/**
 * Stand-in (see Plasma): the item a finished purchase was for.
 */
public class PurchasedItemInformation {
    private final String itemId;

    PurchasedItemInformation(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
