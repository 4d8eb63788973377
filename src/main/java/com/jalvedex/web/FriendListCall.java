/*
 * Callable that fetches the friend list from the shared connection, sorts it by nickname and
 * returns it as a JSON array string.
 */
package com.jalvedex.web;

import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.social.PPYUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;

final class FriendListCall
    implements Callable
{

    @Override
    public final Object call() throws Exception
    {
        JSONArray jsonarray = new JSONArray();
        ArrayList friends = PapayaConnection.getInstance().listFriends();
        Collections.sort(friends, new NicknameComparator());
        // Flat array of alternating user id and nickname
        for(int i = 0; i < friends.size(); i++)
        {
            PPYUser friend = (PPYUser)friends.get(i);
            jsonarray.put(friend.getUserID());
            jsonarray.put(friend.getNickname());
        }

        String json;
        // An empty list returns the literal "[]"; two friends sorted as Ann then Bob give four
        // elements: Ann's id, "Ann", Bob's id, "Bob".
        if(jsonarray.length() == 0)
            json = "[]";
        else
            json = jsonarray.toString();
        return json;
    }

    FriendListCall()
    {
    }
}
