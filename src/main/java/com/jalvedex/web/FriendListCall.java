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
        // Result is a flat JSON array, for example [12,"Ann",7,"Bob"] for two friends.
        JSONArray jsonarray = new JSONArray();
        ArrayList arraylist = PapayaConnection.getInstance().listFriends();
        // Sorts in place the list that listFriends returns.
        Collections.sort(arraylist, new NicknameComparator());
        // Flat array of alternating user id and nickname
        for(int i = 0; i < arraylist.size(); i++)
        {
            PPYUser ppyuser = (PPYUser)arraylist.get(i);
            jsonarray.put(ppyuser.getUserID());
            jsonarray.put(ppyuser.getNickname());
        }

        String s;
        // Returns the literal "[]" when there are no friends.
        if(jsonarray.length() == 0)
            s = "[]";
        else
            s = jsonarray.toString();
        return s;
    }

    FriendListCall()
    {
    }
}
