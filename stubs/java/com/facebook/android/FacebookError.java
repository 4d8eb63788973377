package com.facebook.android;

/**
 * Stand-in for the Facebook sign-in SDK's FacebookError (the service can't be had here): an error
 * that the sign-in service answers with.
 */
public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
