/*
 * Dialog click listener that sends the stored message by SMS to the stored phone number when the
 * button is pressed; any exception while sending is logged and otherwise swallowed.
 */
package com.jalvedex.web;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;

import com.jalvedex.Papaya;
import com.jalvedex.cache.Logger;

import java.util.ArrayList;
import java.util.Iterator;

final class SendSmsClickListener
implements android.content.DialogInterface.OnClickListener
{

	private String message;
	private String phoneNumber;

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		try
		{
			SmsManager smsmanager = SmsManager.getDefault();
			Intent intent = new Intent("papayamobile.ct.sms.send");
			// The same PendingIntent is passed for every part, so each part's sent broadcast
			// carries the same action and extras.
			PendingIntent pendingintent = PendingIntent.getBroadcast(Papaya.getApplicationContext(), 0, intent, 0);
			// Messages longer than a single SMS are sent in parts
			if(message.length() > 70)
			{
				ArrayList parts = smsmanager.divideMessage(message);
				String part;
				// The send sits in the loop's update step and runs after the body assigns part, so
				// each part is sent once, in order.
				for(Iterator iterator = parts.iterator(); iterator.hasNext(); smsmanager.sendTextMessage(phoneNumber, null, part, pendingintent, null))
					part = (String)iterator.next();

			} else
			{
				smsmanager.sendTextMessage(phoneNumber, null, message, pendingintent, null);
			}
		}
		catch(Exception exception)
		{
			Logger.e(exception, "sms send failed %s", new Object[] {
				exception.getMessage()
			});
		}
	}

    SendSmsClickListener(String message, String phoneNumber)
    {
    	this.message = message;
    	this.phoneNumber = phoneNumber;
    }
}
