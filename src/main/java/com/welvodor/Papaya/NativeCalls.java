package com.welvodor.Papaya;

/**
 * Bridge to native code; the matching native side must be loaded before warnListener is called.
 */
public class NativeCalls {

	/**
	 * This method calls back a native listener and warns it whether the item
	 * has been successfully bought on the papaya server.
	 * 
	 * @param iItemId
	 *            Papaya item id.
	 * @param bSuccess
	 *            true if the purchase has been successfull.
	 */
	public static native void warnListener(int iItemId, boolean bSuccess);
}
