/*
 * Downloads a URL into a file on a background thread and reports the outcome to native code
 * through downloadCallback, tagged with the caller's index. A static DownloadFile call wraps the
 * request in this Runnable and posts it to the activity's UI thread. run then builds and starts a
 * DownloadTask, whose doInBackground creates the directory, streams the response to disk and fires
 * the callback. The index is the only value passed back to tell requests apart.
 */
package com.welvodor.babelrising3d;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader implements Runnable { 
	private static final String sLoggingTag = "Babel Rising 3D / FileDownloader";
	
	/**
	 * The file ends up at the default download path followed by sFileName, joined by plain string
	 * concatenation.
	 */
	public static void DownloadFile(Activity oMainActivity, String sUrl, String sFileName, int iIndex) {
		String sDirName = getDefaultDownloadPath(oMainActivity);
		oMainActivity.runOnUiThread(new FileDownloader(sUrl, sFileName, sDirName, iIndex));
	}
	
	public static void DownloadFile(Activity oMainActivity, String sUrl, String sFileName, String sDirName) {
		// Every download started through this overload reports index 0 to the callback.
		oMainActivity.runOnUiThread(new FileDownloader(sUrl, sFileName, sDirName, 0));
	}
	
	public FileDownloader(String sUrl, String sFileName, String sDirName, int iIndex) {
    	this.sUrl= sUrl;
    	this.sFileName= sFileName;
    	this.sDirName= sDirName;
    	this.iIndex= iIndex;
    }

    public static String getDefaultDownloadPath(Activity oMainActivity) {
   		// The trailing slash matters because doInBackground appends the file name directly, e.g.
   		// this path followed by "a.xml".
   		return oMainActivity.getFilesDir() + "/Android/data/" + oMainActivity.getApplicationContext().getPackageName() + "/files/";
    }
    
    // Runs on the UI thread, where the download task is started
    public void run() {
    	DownloadTask oAsyncTask = new DownloadTask(sUrl, sFileName, sDirName, iIndex);
    	// The arguments passed to execute are not read; doInBackground uses the copies held in the
    	// task's fields.
    	oAsyncTask.execute(sUrl, sFileName, sDirName);
    }
    
    private String sUrl;
    private String sFileName;
    private String sDirName;
    private int iIndex;
    
    /**
     * Implemented natively and called from the background thread, with bSuccess true only when the
     * whole body was copied and both streams were closed.
     */
    private native static void downloadCallback(int iIndex, boolean bSuccess);
    
    
    private class DownloadTask extends AsyncTask<String, Void, Void> {    	
    	 
    	private String sUrl;
    	private String sFileName;
    	private String sDirName;
        private int iIndex;  
                
        public DownloadTask(String sUrl, String sFileName, String sDirName, int iIndex) {
        	this.sUrl= sUrl;
        	this.sFileName= sFileName;
        	this.sDirName= sDirName;
        	this.iIndex= iIndex;
        }
        
        protected Void doInBackground(String... params) {
        	Log.d(sLoggingTag, "[XML DISTANT] FileDownloader::doInBackground()");
        	
        	boolean bSuccess= false;

        	{
        		File oFileDir = new File(sDirName);
        		if (!oFileDir.exists() || !oFileDir.isDirectory()) {
        			// A failed mkdirs is only logged; opening the output file below then fails
        			// with an IOException, so the callback reports false.
        			if (!oFileDir.mkdirs())
        			Log.d(sLoggingTag, "[XML DISTANT] FileDownloader::doInBackground() : Could not create the directory " + sDirName);
        		}
        	}
        	
        	try {
        		byte[] oBuffer = new byte[1024];
        		
        		URL website = new URL(sUrl);
        		InputStream oWebsiteInputStream = website.openStream();
        		FileOutputStream oFileOutputStream = new FileOutputStream(sDirName + sFileName);
        		
        		int iNbBytesRead, iTotalBytes= 0;
        		
        		do {
            		// Copies in chunks of up to 1024 bytes until read returns -1 at end of stream;
            		// iTotalBytes only feeds the log line.
            		iNbBytesRead = oWebsiteInputStream.read(oBuffer, 0, 1024);
        			if (iNbBytesRead>0) {
        				iTotalBytes+= iNbBytesRead;
        				oFileOutputStream.write(oBuffer, 0, iNbBytesRead);
        			}
        		}
        		while(iNbBytesRead>0);
				Log.d(sLoggingTag, "[XML DISTANT] FileDownloader::doInBackground() : Transfered a total of " + iTotalBytes + " bytes from " + sUrl + " to " + sDirName + sFileName);
 
        		oWebsiteInputStream.close();
        		oFileOutputStream.close();
        		
        		bSuccess = true;
        	}
            catch (MalformedURLException e) {
                e.printStackTrace();
				Log.d(sLoggingTag, "[XML DISTANT] FileDownloader::doInBackground() : URL \"" + sUrl + "\" is malformed.");
            }
            catch (IOException e) {
                e.printStackTrace();
				Log.d(sLoggingTag, "[XML DISTANT] FileDownloader::doInBackground() : The file " + sDirName + sFileName + " has encounter an I/O problem.");
            }

            // Reached after a success and after either caught failure, so the native side hears
            // back for each of those outcomes.
            downloadCallback(iIndex, bSuccess);
			
			return null;
		}
    }
}
