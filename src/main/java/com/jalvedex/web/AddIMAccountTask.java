/*
 * Runnable that, when run, passes the IM account type, username and password captured at
 * construction to the current session's addIMAccount call.
 */
package com.jalvedex.web;

import com.jalvedex.Papaya;

final class AddIMAccountTask
    implements Runnable
{

    @Override
    public final void run()
    {
        Papaya.getSession().addIMAccount(imType, username, password);
    }

	private int imType;
    private String username;
    private String password;

    AddIMAccountTask(int imType, String username, String password)
    {
        this.imType = imType;
        this.username = username;
        this.password = password;
    }
}
