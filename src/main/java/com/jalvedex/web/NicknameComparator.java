package com.jalvedex.web;

import com.jalvedex.social.PPYUser;

import java.util.Comparator;

/**
 * Sorts users by nickname; a null user comes first when it is the left argument.
 */
final class NicknameComparator
    implements Comparator
{

    @Override
    public final int compare(Object obj, Object obj1)
    {
        PPYUser ppyuser = (PPYUser)obj;
        PPYUser ppyuser1 = (PPYUser)obj1;
        // Same reference, including both being null, counts as equal.
        if(ppyuser == ppyuser1)
            return 0;
        if(ppyuser == null)
            return -1;
        else
            return ppyuser.getNickname().compareTo(ppyuser1.getNickname());
    }

    NicknameComparator()
    {
    }
}
