/*
 * Downloads one file over HTTP in a background task and streams it into a target directory,
 * sending file name and percent progress to the parent activity. If the server gives no content
 * length or an IOException occurs, it deletes the partial file, disconnects, has the activity
 * delete files and shows a server-error dialog. A volatile flag, read through isDownloadDone,
 * marks that the task finished, whether or not it succeeded.
 */
package com.garsazo.loader;

import android.os.AsyncTask;
import android.util.Log;

import com.garsazo.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader extends android.os.AsyncTask<String, Void, Boolean> {
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;
	
	public LoaderActivity parentActivity = null;
	/**
	 * Written on the worker thread and read from others, hence volatile.
	 */
	private volatile boolean doneDownload = false;
	/**
	 * Kept as fields so closeTask, also reached through onCancelled, can disconnect and delete the
	 * partial file.
	 */
	private HttpURLConnection connection = null;
	private File outputFile = null;
	
	public Downloader(LoaderActivity act) {
		super();
		parentActivity = act;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		downloadFile(params[0], params[1], params[2]);
		return true;
	}
	
	private void downloadFile(String host, String fileName, String path) {
		FileOutputStream outStream = null;
		InputStream inStream = null;
		long downloadSize = 0;
		long readsize = 0;
		
		try {
			parentActivity.updateFileName(fileName);
			parentActivity.updateProgressBar(0);
			
			URL fileUrl = new URL(host + "/index.php?key=" + parentActivity.getString(R.string.loader_app_key) + "&file=" + fileName);
			// the app key is kept out of the log
			Log.d("Downloader", "fileUrl = " + host + "/index.php?key=***&file=" + fileName);
			connection = (HttpURLConnection)fileUrl.openConnection();
			Log.d("Downloader", "openConnection");
			connection.setRequestMethod("GET");
			Log.d("Downloader", "setRequestMethod");
			connection.setDoOutput(true);
			Log.d("Downloader", "setDoOutput");
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			Log.d("Downloader", "setConnectTimeout");
			connection.setReadTimeout(CONNECTION_TIMEOUT);
			Log.d("Downloader", "setReadTimeout");
			connection.connect();
			Log.d("Downloader", "connect");
			
			File fileDir = new File(path);
			Log.d("Downloader", "fileDir = " + fileDir.getAbsolutePath());
			if(!fileDir.exists()) {
				Log.d("Downloader", "Creating dir!!!");
				fileDir.mkdirs();
			}
			outputFile = new File(fileDir, fileName);
			Log.d("Downloader", "outputFile = " + outputFile.getAbsolutePath());
			
			// A value of -1 means the server sent no length, and that case writes no file and is
			// handled as a server error.
			downloadSize = connection.getContentLength();
			Log.d("Downloader", "c.getContentLength() = " + downloadSize);
			if(downloadSize > -1) {
				outStream = new FileOutputStream(outputFile);
				inStream = connection.getInputStream();
				
				byte[] buffer = new byte[1024];
				int bufferLen = 0;
				while ((bufferLen = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, bufferLen);
					
					readsize += bufferLen;
					// Computed in long before the cast, so 512 of 2048 bytes gives 25 without
					// overflow.
					parentActivity.updateProgressBar((int)((readsize * 100) / downloadSize));
					
					// Checked after each 1 KB chunk, so cancelling stops the loop within one read.
					if(isCancelled()) {
						break;
					}
				}
			} else {
				Log.d("Downloader", "Did not manage to download the file...");
				closeTask();
				parentActivity.deleteFiles(null);
				parentActivity.displayDialog(LoaderActivity.DIALOG_SERVER_ERROR, true);
			}
			
			if(outStream != null) {
				outStream.close();
			}
			if(inStream != null) {
				inStream.close();
			}
			
			connection.disconnect();
			doneDownload = true;
		} catch (IOException e) {
			Log.d("Downloader", "Catch IOException");
			e.printStackTrace();
			// Streams are closed before closeTask so the partial file can be deleted.
			try {
				if(outStream != null) outStream.close();
				if(inStream != null) inStream.close();
			} catch (IOException e2) {
			}
			closeTask();
			parentActivity.deleteFiles(null);
			parentActivity.displayDialog(LoaderActivity.DIALOG_SERVER_ERROR, true);
		}
	}
	
	@Override
	protected void onCancelled() {
		closeTask();
	}
	
	/**
	 * Marks the task done even on failure.
	 */
	private void closeTask() {
		Log.d("Downloader", "Closing Task!!!!");
		doneDownload = true;
		if(outputFile != null && outputFile.exists()) {
			outputFile.delete();
		}
		if(connection != null) {
			connection.disconnect();
		}
	}
	
	public boolean isDownloadDone() {
		return doneDownload;
	}
}
