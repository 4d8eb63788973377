package com.facebook.android;

/**
 * Stand-in for the Facebook sign-in SDK's DialogError (the service can't be had here): a sign-in
 * or action dialog that could not be shown.
 */
public class DialogError extends Exception {

    public DialogError(String message) {
        super(message);
    }
}
