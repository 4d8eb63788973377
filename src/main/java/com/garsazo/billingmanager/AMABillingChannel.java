/*
 * Maps each billing channel to the name of its client class and builds that client by reflection.
 * Each constant except CHANNEL_NONE sets the class name in its own initializer block, and
 * channelConfigMethod stays null for every constant.
 */
package com.garsazo.billingmanager;

import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public enum AMABillingChannel {
    CHANNEL_NONE,
    CHANNEL_GOOGLE {
	{
	    channelClassName = "com.garsazo.billing.google.GoogleClient";
	}
    },
    CHANNEL_WILDTANGENT  {
	{
	    channelClassName = "com.garsazo.billing.wildtangent.WildTangentClient";
	    channelConfigMethod = null;
	}
    },
    CHANNEL_AMAZON
    {
	{
	    channelClassName = "com.garsazo.billing.amazon.AmazonClient";
	    channelConfigMethod = null;
	}
    }, 
    CHANNEL_SAMSUNG {
	{
	    channelClassName = "com.garsazo.billing.samsung.SamsungClient";
	    channelConfigMethod = null;
	}
    };

    protected String channelClassName = null;
    protected String channelConfigMethod = null;

    public static AMABillingChannel valueOf(int index)
    {
	AMABillingChannel values[] = AMABillingChannel.values();

	// With five constants, index 2 gives CHANNEL_WILDTANGENT, while -1 or 5 falls back to
	// CHANNEL_NONE.
	return (index >= 0 && index <= values.length - 1) ? values[index] : CHANNEL_NONE;
    }

    public String getBillingClientClassName()
    {
	return channelClassName;
    }

    public Class<?> getBillingClientClass() throws ClassNotFoundException
    {
	return Class.forName(getBillingClientClassName());
    }

    public AMABillingClient createBillingClientInstance(Context _context, Handler _callbackHandler)
    {
	AMABillingClient client = null;

	try {
	    Class<?> aBillingClientClass = getBillingClientClass();
	    if (aBillingClientClass == null)
		return null;

	    // getDeclaredConstructors returns constructors in no particular order, so the target class
	    // should declare exactly one, taking arguments compatible with (Context, Handler).
	    // WildTangentClient needs an Activity; any other Context makes newInstance throw
	    // IllegalArgumentException, which is caught.
	    Constructor<?>[] ctorList = aBillingClientClass.getDeclaredConstructors();
	    client = (AMABillingClient) ctorList[0].newInstance(_context, _callbackHandler);
	} catch (ClassNotFoundException e) {
	    e.printStackTrace();
	} catch (IllegalArgumentException e) {
	    e.printStackTrace();
	} catch (InstantiationException e) {
	    e.printStackTrace();
	} catch (IllegalAccessException e) {
	    e.printStackTrace();
	} catch (InvocationTargetException e) {
	    e.printStackTrace();
	}

	// Null when lookup or construction failed, so callers must check before using the client.
	return client;
    }

    public Method getBillingClientConfigMethod() throws SecurityException, NoSuchMethodException, ClassNotFoundException, NullPointerException
    {
	// No constant sets channelConfigMethod, so this method always throws NullPointerException.
	if ( channelConfigMethod == null )
	    throw new NullPointerException("No configuration method with name " + channelConfigMethod);

	return getBillingClientClass().getMethod(channelConfigMethod);
    }
}
