/*
 * Manages push notifications: registration with GCM, reporting the device to a registration web
 * service, and turning incoming messages into notifications. init stores the test flag, the
 * calling context's class name and the package name in a SharedPreferences file named after the
 * package. Later calls read those values back, so init should run before serverRegister and
 * createNotification. registerGCM gets a GCM id and posts device details to REGISTER_URL,
 * recording whether the server's Register-Status header accepted them. serverUnregister posts the
 * id to UNREGISTER_URL and clears that record.
 */
package com.welvodor.babelrising3d;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GCMessaging {

    /**
     * Name of the SharedPreferences file. It is set once from the package name by initPREF and
     * kept afterwards, so every preference accessor depends on initPREF or init having run first.
     */
    static String PREFERENCE = null;

    private static final boolean DEFAULT_TESTENABLED = false;
    /**
     * Only non-empty URLs passed to init replace these defaults, and because the fields are static
     * the replacement lasts for the rest of the process.
     */
    private static String REGISTER_URL = "https://notif.example/register-act.php";
    private static String UNREGISTER_URL = "https://notif.example/unregister-act.php";
    
    public static final String PACKAGE_NAME = "package_name";
    public static final String MAIN_ACTIVITY = "main_activity";  
    
    public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    public static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
    public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
    public static final String EXTRA_SENDER = "sender";
    public static final String LAST_REGISTRATION_CHANGE = "last_registration_change";
    public static final String BACKOFF = "backoff";
    /**
     * Backoff in milliseconds that getBackoff returns when no value has been stored.
     */
    private static final long DEFAULT_BACKOFF = 30000;

    /**
     * Both values are in milliseconds: 3 s to open the connection and 5 s of read inactivity,
     * applied to the register and unregister posts alike.
     */
    public static final int HTTP_CONNECTION_TIMEOUT = 3000;
    public static final int HTTP_SOCKET_TIMEOUT = 5000;
    public static final boolean HTTP_TCP_NO_DELAY = true;
    public static final String TEST_ENABLED = "test_enabled";

    /**
     * Values of the test field in the posts. P_REGISTER_DISABLED is also the Register-Status value
     * with which the server refuses a registration.
     */
    static final String P_REGISTER_TEST = "1";
    static final String P_REGISTER_ENABLED = "2";
    static final String P_REGISTER_DISABLED = "3";
    // PHP constants
    static final String P_REGISTRATION_ID = "register_id";    
    static final String P_PACKAGE_NAME = "package";
    static final String P_VERS_CODE = "version_code";
    static final String P_VERS_NAME = "version_name";
    static final String P_DEVICE = "device";
    static final String P_DEVICE_ID = "deviceid";
    static final String P_OS_VERS = "os_ver";
    static final String P_COUNTRY = "country";
    static final String P_LANG = "language";
    static final String P_ACCOUNT = "account";
    static final String P_ANDROID_ID = "android_id";
    static final String P_TM_ID = "tm_id";
    static final String P_SERIAL_NB = "serial_nb";
    // Response constants
    static final String P_TEST = "test";
    /**
     * Intent extra keys of an incoming message. createNotification reads them through matching
     * string literals rather than these constants, so a rename here must also be made there.
     */
    static final String P_MESSAGE = "message";
    static final String P_LINK = "link";
    static final String P_SCROLL = "scroll";
    static final String P_TITLE = "title";
     
    
    private final static String sLoggingTag = "Babel Rising 3D / GCM Notif";
    
    
    public static void init(Context context) {
    	// Uses the default test flag of false and leaves both endpoints as they are.
    	init(context, DEFAULT_TESTENABLED, null, null);
    }
    
    public static void init(Context context, boolean testEnabled, String sRegisterURL, String sUnregisterURL) {
    	
    	if (sRegisterURL!=null && sRegisterURL.length()>0) 
    		REGISTER_URL= sRegisterURL;
    	Log.d(sLoggingTag, "REGISTER_URL: "+REGISTER_URL);
    	
    	if (sUnregisterURL!=null && sUnregisterURL.length()>0) 
    		UNREGISTER_URL= sUnregisterURL;
    	Log.d(sLoggingTag, "UNREGISTER_URL: "+UNREGISTER_URL);
    	
        initPREF(context);
        setTestEnabled(context, testEnabled);
        // The class of the passed context is stored as the main activity, which createNotification
        // later loads with Class.forName; so init should be called from the activity that a
        // notification without a link is meant to open.
        String mainActivity = context.getClass().getName();
        setMainActivity(context, mainActivity);
        String packageName = context.getPackageName();
        setPackageName(context, packageName);
    }

    public static void initPREF(Context context) {
        // Only the first call's package name counts; later calls keep the value already set.
        if (PREFERENCE==null)
            PREFERENCE = context.getPackageName();
    }

    public static void release() {
    	// Do nothing
    }

    
    // +++ Code for preferences ++++++++++++++
    public static long getLastRegistrationChange(Context context) {
        // Returns 0 until a register or unregister exchange has completed; after that it returns
        // the System.currentTimeMillis value of the latest one.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        return prefs.getLong(LAST_REGISTRATION_CHANGE, 0);
    }

    static void setLastRegistrationChange(Context context, long time) {
        // commit writes synchronously, so the value is stored by the time this returns.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_REGISTRATION_CHANGE, time);
        editor.commit();
    }

    static long getBackoff(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        return prefs.getLong(BACKOFF, DEFAULT_BACKOFF);
    }

    static void setBackoff(Context context, long backoff) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(BACKOFF, backoff);
        editor.commit();
    }

    static boolean getTestEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        return prefs.getBoolean(TEST_ENABLED, DEFAULT_TESTENABLED);
    }

    static void setTestEnabled(Context context, boolean testEnabled) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(TEST_ENABLED, testEnabled);
        editor.commit();
    }
    static String getMainActivity(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        // Empty when init never ran, in which case Class.forName in createNotification throws
        // ClassNotFoundException and no notification is shown.
        return prefs.getString(MAIN_ACTIVITY, "");
    }
    static void setMainActivity(Context context, String mainActivity) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MAIN_ACTIVITY, mainActivity);
        editor.commit();
    }

    static String getPackageName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        // Empty when init never ran, which makes getPackageInfo in serverRegister throw
        // NameNotFoundException and leaves the server flag false.
        return prefs.getString(PACKAGE_NAME, "");
    }
    static void setPackageName(Context context, String packageName) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PACKAGE_NAME, packageName);
        editor.commit();
    }
    // ---- Code for preferences ---------
    
    
    
    
    // +++ Code for server ++++++++++++++++
    
    public static void serverRegister(Context context) {
        // Performs a blocking HTTP post, so it runs on whatever thread calls it:
        // GCMIntentService's callbacks, or registerGCM when an id already exists.
        initPREF(context);
        TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            String packageName = getPackageName(context);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // Capacity 1 is only the starting size; the list grows to 13 fields before it is
            // posted.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // Empty when GCM has no id yet, and the post is still sent with that empty value.
            String register_id = GCMRegistrar.getRegistrationId(context);
            nameValuePairs.add(new BasicNameValuePair(P_REGISTRATION_ID, register_id));
            nameValuePairs.add(new BasicNameValuePair(P_PACKAGE_NAME, packageName));
            nameValuePairs.add(new BasicNameValuePair(P_VERS_CODE, ""+packageInfo.versionCode));
            nameValuePairs.add(new BasicNameValuePair(P_VERS_NAME, packageInfo.versionName));
            nameValuePairs.add(new BasicNameValuePair(P_DEVICE, Build.MODEL));
            String deviceId = Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
            nameValuePairs.add(new BasicNameValuePair(P_DEVICE_ID, deviceId));
            nameValuePairs.add(new BasicNameValuePair(P_OS_VERS, ""+Build.VERSION.SDK_INT));
            nameValuePairs.add(new BasicNameValuePair(P_COUNTRY, tManager.getNetworkCountryIso()));
            Locale locale = context.getResources().getConfiguration().locale;
            nameValuePairs.add(new BasicNameValuePair(P_LANG, locale.getLanguage()));
            // P_ANDROID_ID carries the same ANDROID_ID value that was already sent as P_DEVICE_ID.
            String androidID = Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
            nameValuePairs.add(new BasicNameValuePair(P_ANDROID_ID, androidID));
            nameValuePairs.add(new BasicNameValuePair(P_TM_ID, tManager.getDeviceId()));
            // Build.SERIAL exists only from API level 9, so older devices send an empty serial.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) // Depending on the SDK version 
                nameValuePairs.add(new BasicNameValuePair(P_SERIAL_NB, Build.SERIAL));
            else
                nameValuePairs.add(new BasicNameValuePair(P_SERIAL_NB, ""));

            // Test mode sends "1" in the test field and normal mode sends "2".
            if (getTestEnabled(context))
                nameValuePairs.add(new BasicNameValuePair(P_TEST, P_REGISTER_TEST));
            else
                nameValuePairs.add(new BasicNameValuePair(P_TEST, P_REGISTER_ENABLED));

            // Create a new HttpClient and Post Header
        	HttpParams httpParameters = new BasicHttpParams();
        	HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
        	HttpConnectionParams.setSoTimeout(httpParameters, HTTP_SOCKET_TIMEOUT);
        	HttpClient client = new DefaultHttpClient(httpParameters);
        	HttpPost post = new HttpPost(REGISTER_URL);
        	// UrlEncodedFormEntity can throw UnsupportedEncodingException, which is an IOException
        	// and lands in the catch below.
        	post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        	Log.d(sLoggingTag, nameValuePairs.toString());
        	HttpResponse response = client.execute(post);
        	Log.d(sLoggingTag, "Push Server Response= "+response.toString());
 
        	// Retrieve HttpResponse status
        	BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        	boolean registered = false;
        	try {
        		// Missing header or elements throws, which is logged; the device then counts as
        		// not registered on the server, as it does when the server answers "disabled".
        		String registerStatus = response.getHeaders("Register-Status")[0].getElements()[0].getName();
        		Log.d(sLoggingTag, "Header str="+registerStatus);
        		// Any status other than "3" counts as registered, e.g. "2" gives true and "3"
        		// gives false.
        		registered = !P_REGISTER_DISABLED.equals(registerStatus);
        	} catch (Exception e) {
        		Log.e(sLoggingTag, "The server did not responded as expected. "+e);
        	}

        	String line = "";
        	// The body is read only for logging; the registration result comes from the header
        	// alone.
        	while ((line = rd.readLine()) != null) {
        		Log.i(sLoggingTag + " / HttpResponse", line);
        	}
        	rd.close();
        	client.getConnectionManager().shutdown();
        	
        	Log.d(sLoggingTag, "Calling GCMRegistrar.setRegisteredOnServer(context, "+registered+")");
        	// This flag is what GCMIntentService.onUnregistered checks before it calls
        	// serverUnregister.
        	GCMRegistrar.setRegisteredOnServer(context, registered);
        	// The timestamp is written only after a completed exchange, never in the catch
        	// branches below.
        	setLastRegistrationChange(context, System.currentTimeMillis());
        } catch (IOException e) {
            e.printStackTrace();
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            GCMRegistrar.setRegisteredOnServer(context, false);
        }
    }

    public static void serverUnregister(Context context, String registrationId) {
        // Posts the id and, in test mode only, the test field; unlike serverRegister, the test
        // field is left out entirely when test mode is off.
        initPREF(context);
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, HTTP_SOCKET_TIMEOUT);
        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpPost post = new HttpPost(UNREGISTER_URL);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair(P_REGISTRATION_ID, registrationId));
            if (getTestEnabled(context))
                nameValuePairs.add(new BasicNameValuePair(P_TEST, P_REGISTER_TEST));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = client.execute(post);
            // Retrieve HttpResponse status
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            response.getHeaders("Unregister-Status");

            String line = "";
            while ((line = rd.readLine()) != null) {
                Log.i(sLoggingTag + " / HttpResponse", line);
            }
            rd.close();
            client.getConnectionManager().shutdown();
            // The flag is cleared whatever the server answered. On an IOException both the flag
            // and the timestamp stay as they were.
            GCMRegistrar.setRegisteredOnServer(context, false);
            setLastRegistrationChange(context, System.currentTimeMillis());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    // --- Code for server -------------------
    
    
    
    
    // +++ Code for Android notifications +++++
   	public static void createNotification(Context context, Intent intent) {
   		initPREF(context);
   		// Only GCM message intents produce a notification; any other action returns without doing
   		// anything.
   		String action = intent.getAction();
   		if (com.google.android.gcm.GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {

   			String notificationMessage = intent.getStringExtra("message"); // Mess
   			String notificationLink = intent.getStringExtra("link"); // Link
   			String notificationTitle = intent.getStringExtra("title"); // Title
   			// The scroll text becomes the notification's ticker text, shown briefly as the
   			// notification arrives.
   			String notificationScroll = intent.getStringExtra("scroll"); // Message when Scroll

   			PackageManager pm = context.getPackageManager();
   			ApplicationInfo ai = null;

   			try {
   				// Looks up the package name stored by init, not the context's own package name.
   				ai = pm.getApplicationInfo(getPackageName(context), PackageManager.GET_META_DATA);
   			} catch (PackageManager.NameNotFoundException e1) {
   				e1.printStackTrace();
   			}
            int iconId = ai.icon; // Get the application icon 

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(iconId, notificationScroll, System.currentTimeMillis());
            notification.flags  |= Notification.FLAG_AUTO_CANCEL; // Ensure the notification is automatically erased when clicked

            Intent newIntent;
            
            try {
                // A non-empty link opens a viewer for that URI. Otherwise the stored main activity
                // is started, and CLEAR_TOP closes any activities above an existing instance of it
                // rather than stacking a new one.
                if (notificationLink != null && notificationLink.length()!=0) { // Handling with link
                    newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notificationLink));
                }
                else { // Creating the aplication Intent   
                    newIntent = new Intent(context, Class.forName(getMainActivity(context)));
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear al the stack Intent
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newIntent, 0);             
                notification.setLatestEventInfo(context, notificationTitle, notificationMessage, pendingIntent); // Create the notification
                // The fixed id makes each new message replace the notification already shown
                // instead of adding another one.
                notificationManager.notify(777777, notification); // Send the notification
             }
             catch (ClassNotFoundException e) {
                 e.printStackTrace();
             }
        }
  	}
   	// --- Code for Android notifications -----

   	// +++ Code for communication +++++
   	public static boolean registerGCM(Context context) {
   		// Returns true unless an exception is thrown, including the case where isRegistered is
   		// false and serverRegister is skipped.
   		boolean ok = false;
   		try {
   			// Make sure the device has the proper dependencies.
   			GCMRegistrar.checkDevice(context);

   			// Get GCM registration id
   			final String regId = GCMRegistrar.getRegistrationId(context);

   			// Check if regid already presents
   			if (regId.equals("")) {
   				// Registration is not present, register now with GCM
   				Log.v(sLoggingTag, "Calling GCMRegistrar.register");
   				// register works asynchronously, so on a first run isRegistered below is usually
   				// still false; the server is then told later, from GCMIntentService.onRegistered.
   				GCMRegistrar.register(context, GCMIntentService.SENDER_ID);
   				ok = true;
   			} else {
   				// Device is already registered on GCM
   				Log.v(sLoggingTag, "Already registered with id " + regId);
   				ok = true;
   			}
   			// When an id already exists, serverRegister runs here on the calling thread with its
   			// blocking post.
   			if (GCMRegistrar.isRegistered(context)) {
   				Log.v(sLoggingTag, "Calling GCMessaging.serverRegister");
   				serverRegister(context);
   				ok = true;
   			} else {
   				Log.e(sLoggingTag, "GCMRegistrar.isRegistered returned false");
   			}

   		} catch (Exception e) {
   			e.printStackTrace();
   			ok = false;
   		}
   		return ok;
   	}

   	public static boolean unregisterGCM(Context context) {
   		// The server is told later, when GCMIntentService.onUnregistered runs; this returns false
   		// only if checkDevice or unregister throws.
   		boolean ok = false;
   		try {
   			// Make sure the device has the proper dependencies.
   			GCMRegistrar.checkDevice(context);

   			if (GCMRegistrar.isRegistered(context)) {
   				GCMRegistrar.unregister(context);
   			}
   			ok = true;
   		} catch (Exception e) {
   			e.printStackTrace();
   			ok = false;
   		}
   		return ok;
   	}

   	public static boolean stopGCM(Context context) {
   		// Returns false only if checkDevice or GCMRegistrar.onDestroy throws.
   		boolean ok = false;
   		try {
   			// Make sure the device has the proper dependencies.
   			GCMRegistrar.checkDevice(context);

   			GCMRegistrar.onDestroy(context);
   			ok = true;
   		} catch (Exception e) {
   			e.printStackTrace();
   			ok = false;
   		}
   		return ok;
   	}
   	// --- Code for communication -----   	   	
}
