package com.jalvedex.social.internal;

import com.jalvedex.cache.RegisterDialogs;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialQuery;

/**
 * After registration finishes, sends a friend request for friendUid unless the result code is 5.
 */
final class SocialInternalBaseClosure7 implements RegisterDialogs.RegisterCallback {
    private PPYSocialQuery.QueryDelegate delegate;
    private int friendUid;

    SocialInternalBaseClosure7(final PPYSocialQuery.QueryDelegate queryDelegate, final int uid) {
        this.delegate = queryDelegate;
        this.friendUid = uid;
    }

    @Override
    public final void onRegisterFinish(final int n) {
        // A result of 5 sends no query, so the delegate gets no callback for it.
        if (n != 5) {
            final PPYSocialQuery ppySocialQuery = new PPYSocialQuery("send_friend_request", this.delegate);
            // The uid is stored as given; the "uid" key goes with the "send_friend_request" query
            // name.
            ppySocialQuery.put("uid", this.friendUid);
            PPYSocial.query(ppySocialQuery);
        }
    }
}
