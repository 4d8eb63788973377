package com.samsungapps.plasma;

/**
 * Stand-in (see Plasma): an item of the store's list. The app names the type and reads nothing of
 * it.
 */
public class ItemInformation {
}
