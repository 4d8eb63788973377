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
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		try
		{
			SmsManager smsmanager = SmsManager.getDefault();
			Intent intent = new Intent("papayamobile.ct.sms.send");
			// The same broadcast intent with request code 0 is shared by every part of the
			// message.
			PendingIntent pendingintent = PendingIntent.getBroadcast(Papaya.getApplicationContext(), 0, intent, 0);
			String s = message;
			// Messages longer than a single SMS are sent in parts
			if(s.length() > 70)
			{
				ArrayList arraylist = smsmanager.divideMessage(s);
				String s1;
				// Each part is sent as its own SMS in order; the loop's update clause does the
				// sending.
				for(Iterator iterator = arraylist.iterator(); iterator.hasNext(); smsmanager.sendTextMessage(phoneNumber, null, s1, pendingintent, null))
					s1 = (String)iterator.next();

			} else
			{
				smsmanager.sendTextMessage(phoneNumber, null, s, pendingintent, null);
			}
		}
		catch(Exception exception)
		{
			String s2 = exception.getMessage();
			Logger.e(exception, "sms send failed %s", new Object[] {
				s2
			});
		}
	}

    SendSmsClickListener(String message, String phoneNumber)
    {
    	this.message = message;
    	this.phoneNumber = phoneNumber;
    }
}
