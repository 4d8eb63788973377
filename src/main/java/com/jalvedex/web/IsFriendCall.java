/*
 * Callable that checks whether the stored friend id belongs to a friend, returning boxed Integer 1
 * for yes or 0 for no.
 */
package com.jalvedex.web;

import com.jalvedex.cache.PapayaConnection;

import java.util.concurrent.Callable;

final class IsFriendCall
    implements Callable
{

    @Override
    public final Object call() throws Exception {
    	return PapayaConnection.getInstance().isFriend(friendId) ? 1 : 0;
    }

    private int friendId;

    IsFriendCall(int fid) {
    	friendId = fid;
    }
}
