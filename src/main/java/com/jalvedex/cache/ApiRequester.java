/*
 * Holds two separate groups. The instance methods wrap a Facebook handle and start task objects:
 * every request overload fills in defaults and ends in the five-argument request, which starts a
 * RequestTask, and logout starts a LogoutTask. The defaults are a null path, an empty Bundle, GET
 * and null state. The static helpers check whether a package is installed, copy an APK from assets
 * into the cache dir, chmod it and ask the system to open it.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class ApiRequester {
    public Facebook apiHandler;

    public ApiRequester()
    {
    }

    public ApiRequester(Facebook apihandler)
    {
        apiHandler = apihandler;
    }

    /**
     * Runs chmod as a separate process and waits for it to finish. An IOException is only
     * printed.
     */
    public static void chmod(String mode, String path)
    {
        try
        {
            // The path must not contain whitespace, because Runtime.exec(String) splits the
            // command on spaces.
            String command = (new StringBuilder("chmod ")).append(mode).append(" ").append(path).toString();
            // waitFor blocks until chmod exits; its exit code is not checked.
            Runtime.getRuntime().exec(command).waitFor();
        }
        catch(IOException | InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when no package named com.alipay.android.app is installed. It copies mobile_sp.apk
     * from assets into the cache dir, makes it readable but not writable by others, then asks the
     * system to open it as a package archive. Nothing is opened when the copy fails.
     */
    public static void detectMobile_sp(Context context)
    {
        if(!isMobile_spExist(context))
        {
            // The file name is fixed, so each call writes over the same temp.apk.
            String apkPath = (new StringBuilder()).append(context.getCacheDir().getAbsolutePath()).append("/temp.apk").toString();
            if(!retrieveApkFromAssets(context, "mobile_sp.apk", apkPath))
                return;
            chmod("644", apkPath);
            Intent intent = new Intent("android.intent.action.VIEW");
            // startActivity needs a new task when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse((new StringBuilder("file://")).append(apkPath).toString()), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    public static boolean isMobile_spExist(Context context)
    {
        boolean found = false;
        // Walks every installed package with a case-insensitive name match and stops at the first
        // hit; an empty list gives false.
        List list = context.getPackageManager().getInstalledPackages(0);
        int i = 0;
        do
        {
            if(i >= list.size())
            {
                break;
            }
            if(((PackageInfo)list.get(i)).packageName.equalsIgnoreCase("com.alipay.android.app"))
            {
                found = true;
                break;
            }
            i++;
        } while(true);
        return found;
    }

    public static boolean retrieveApkFromAssets(Context context, String assetName, String path)
    {
        boolean copied = false;
        InputStream inputstream = null;
        FileOutputStream outputstream = null;
        try
        {
            inputstream = context.getAssets().open(assetName);
            File file = new File(path);
            // createNewFile leaves an existing file in place, and FileOutputStream then truncates
            // it before the copy.
            file.createNewFile();
            outputstream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            do
            {
                int read = inputstream.read(buffer);
                // read returns -1 at end of stream, which ends the loop; writes copy only the
                // bytes actually read, up to 1024 at a time.
                if(read <= 0)
                    break;
                outputstream.write(buffer, 0, read);
            } while(true);
            outputstream.close();
            inputstream.close();
            copied = true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            // On IOException both streams are handed to FileUtils.close and false is returned; any
            // partly written file stays at path.
            FileUtils.close(outputstream);
            FileUtils.close(inputstream);
        }
        return copied;
    }

    public final void logout(Context context, RequestCallback requestcallback)
    {
        // Same as the three-argument logout with null state.
        logout(context, requestcallback, null);
    }

    public final void logout(Context context, RequestCallback requestcallback, Object state)
    {
        (new LogoutTask(this, context, requestcallback, state)).start();
    }

    public final void request(Bundle bundle, RequestCallback requestcallback)
    {
        request(null, bundle, "GET", requestcallback, null);
    }

    public final void request(Bundle bundle, RequestCallback requestcallback, Object state)
    {
        request(null, bundle, "GET", requestcallback, state);
    }

    public final void request(String path, Bundle bundle, RequestCallback requestcallback)
    {
        request(path, bundle, "GET", requestcallback, null);
    }

    public final void request(String path, Bundle bundle, RequestCallback requestcallback, Object state)
    {
        request(path, bundle, "GET", requestcallback, state);
    }

    /**
     * Every request overload ends here, each with its own choice of path, Bundle and state.
     */
    public final void request(String path, Bundle bundle, String httpMethod, RequestCallback requestcallback, Object state)
    {
        (new RequestTask(this, path, bundle, httpMethod, requestcallback, state)).start();
    }

    public final void request(String path, RequestCallback requestcallback)
    {
        // A fresh Bundle gives the task an empty, non-null parameter set when the caller passes
        // none.
        request(path, new Bundle(), "GET", requestcallback, null);
    }

    public final void request(String path, RequestCallback requestcallback, Object state)
    {
        request(path, new Bundle(), "GET", requestcallback, state);
    }
}
