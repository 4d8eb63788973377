/*
 * Dialog click listener whose onClick ignores the dialog and the button and does nothing.
 */
package com.jalvedex.web;

import android.content.DialogInterface;

final class NoOpClickListener
implements android.content.DialogInterface.OnClickListener
{

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}

    NoOpClickListener()
    {
    }
}
