/*
 * Orders PPYUser objects by String.compareTo on their nicknames, so the order is by character code
 * and "Zed" sorts before "amy".
 */
package com.jalvedex.web;

import com.jalvedex.social.PPYUser;

import java.util.Comparator;

final class NicknameComparator
    implements Comparator
{

    @Override
    public final int compare(Object left, Object right)
    {
        PPYUser leftUser = (PPYUser)left;
        PPYUser rightUser = (PPYUser)right;
        // Identical references, including two nulls, compare equal; a null left user sorts first.
        if(leftUser == rightUser)
            return 0;
        if(leftUser == null)
            return -1;
        else
            return leftUser.getNickname().compareTo(rightUser.getNickname());
    }

    NicknameComparator()
    {
    }
}
