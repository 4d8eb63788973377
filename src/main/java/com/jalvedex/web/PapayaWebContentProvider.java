/*
 * Keeps a small key/value store in a single cache file found through CONTENT_URI, and hands out
 * read-only descriptors for cached files. The static query, save and delete methods each parse the
 * whole file into a map with FileUtils; save and delete then rewrite it in full while holding a
 * FileChannel lock, and because both are synchronized they cannot interleave inside one process.
 * The insert, update, delete and query overrides do nothing and return null or 0, so the store is
 * not visible through ContentResolver table calls.
 */
package com.jalvedex.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.cache.ContentUris;
import com.jalvedex.cache.FileUtils;
import com.jalvedex.cache.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

public class PapayaWebContentProvider extends ContentProvider{
	
	public static final int TYPE_0 = 1;
	public static final int TYPE_1 = 1;
	
	public static final String DB_NAME = "papaya_provider";	
	public static final String TABLE_NAME = "PapayaSQLite";
	public static final String AUTHORITY = "com.jalvedex.web.papayawebContentprovider";
	/**
	 * Its string form is the key given to getCacheFile, so all three static methods open the same
	 * store file.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/"+TABLE_NAME);
	
	// Removes a key from the provider file; -1 if the key is absent, 0 on failure, 1 on success
	public static synchronized int deletePorvider(String key){
		// A missing file is created empty first, so deleting from a fresh store returns -1 rather
		// than 0.
		File propertyFile = CacheManagerBase.getWebCache().getCacheFile(CONTENT_URI.toString());
		
		if(!propertyFile.exists()){
			try {
				Logger.d("new a file");
				propertyFile.createNewFile();
			} catch (IOException e) {
				
				Logger.e(e, "error in create new file");
				return 0;
			}
		}
	    InputStream fis = null;
	    Map<String, String> properties = new HashMap<String, String>();
	    try {
		    fis = new FileInputStream(propertyFile);
		    FileUtils.mapFromStream(fis, properties);
		}
		catch (FileNotFoundException e) {
			Logger.e(e, "error in read file");
			
			return 0;
		}
		finally {
			FileUtils.close(fis);
		}
		
	    if(properties.containsKey(key)){
	    	properties.remove(key);
	    }else{
	    	return -1;
	    }
		
	    // The stream opens in append mode and the file is truncated only once the lock is held, so
	    // a lock failure leaves it as it was.
	    FileOutputStream out = null;
		
	    FileLock fl = null;
	    try {
			out = new FileOutputStream(propertyFile, true);
			FileChannel channel = out.getChannel();
	        // tryLock does not wait: if another process holds a lock on the file it returns null
	        // and the method gives up with 0.
	        fl = channel.tryLock();
	        if (fl != null ) {
				// After truncation the append position is the new end, offset 0, so the rewritten
				// text starts at the beginning of the file.
				channel.truncate(0);
				String outString = FileUtils.outFromMap(properties);
				if(Logger.debugEnabled) Logger.d("string from map is %s", outString);
				out.write(outString.getBytes("UTF-8"));
	        }
	        else{
	    		channel.close();
	    		return 0;
	        }
		} catch (IOException e) {
			Logger.e(e, "error in outputstream");
			
			return 0;
		}finally {
			// The lock is released while its channel is still open, which is why this comes before
			// closing the stream.
			if( null != fl){
	            try {
	            	fl.release();
				} catch (IOException e) {
					Logger.e(e, "io erro in filelock release");
				}
	            
	        }
			FileUtils.close(out);
		}
		
		return 1;
	}
	
	  // Returns the stored value, "" if the key is absent, null if the file can't be read
	  public static String queryProvider(String key){
		  File propertyFile = CacheManagerBase.getWebCache().getCacheFile(CONTENT_URI.toString());
			
			// If the file can't be created this is only logged; the open below then fails and the
			// method returns null.
			if(!propertyFile.exists()){
				try {
					propertyFile.createNewFile();
				} catch (IOException e) {
					Logger.e(e, "error in create new file");
				}
			}
			
		    InputStream fis = null;
		    // Starting at "" means an absent key gives the same result as a key stored with an
		    // empty value.
		    String value = "";
		    try {
				fis = new FileInputStream(propertyFile);
		
			    Map<String, String> properties = new HashMap<String, String>();
			    try {
					FileUtils.mapFromStream(fis, properties);
				
				    if(properties.containsKey(key)){
				    	value = properties.get(key);
				    }else{
				    	return value;
				    }
			    }finally{
			    	if (fis != null) {
			    		fis.close();
			    	}
			    }
			}
			catch (FileNotFoundException e) {
				Logger.e(e, "error in read file");
				value = null;
			}
			catch (IOException e) {
				// Other IOExceptions are only logged, and the value found so far is returned: ""
				// unless the key was already read.
				Logger.e(e, "error in inputstrame");
			}

		  return value;
	  }
	  
	  // Stores a key/value pair in the provider file; 0 on failure, 1 on success
	  public static synchronized int savePorvider(String key, String value){
		  File propertyFile = CacheManagerBase.getWebCache().getCacheFile(CONTENT_URI.toString());
			
			if(!propertyFile.exists()){
				
				if(Logger.debugEnabled) Logger.d("the provider file is NOT exist!!");
						
				try {
					Logger.d("new a file");
					propertyFile.createNewFile();
					
				} catch (IOException e) {
					
					Logger.e(e, "error in create new file");
					return 0;
				}
			}
		    InputStream fis = null;
		    Map<String, String> properties = new HashMap<String, String>();
		    try {
			    fis = new FileInputStream(propertyFile);
			    FileUtils.mapFromStream(fis, properties);
			}
			catch (FileNotFoundException e) {
				Logger.e(e, "error in read file");
				
				return 0;
			}
			finally {
				FileUtils.close(fis);
			}
			
		    // put replaces any earlier value for the same key, so two saves of one key leave only
		    // the second; other entries are written back unchanged.
		    properties.put(key, value);
		    FileOutputStream out = null;
			
		    FileLock fl = null;
		    try {
				// Appends, so the file is truncated only once the lock is held; a read that runs
				// at that moment can see an empty store.
				out = new FileOutputStream(propertyFile, true);
				FileChannel channel = out.getChannel();
		        // As in deletePorvider, a lock held elsewhere gives 0 with no retry, and the
		        // updated map is discarded.
		        fl = channel.tryLock();
		        if (fl != null ) {
					channel.truncate(0);
					out.write(FileUtils.outFromMap(properties).getBytes("UTF-8"));
		        }
		        else{
		    		channel.close();
		    		return 0;
		        }
			} catch (IOException e) {
				Logger.e(e, "error in outputstream");
				return 0;
			}finally {
				if( null != fl){
		            try {
		            	fl.release();
					} catch (IOException e) {
						Logger.e(e, "io erro in filelock release");
					}
		            
		        }
				FileUtils.close(out);
			}
			
			return 1;
	  }

	  
		@Override
		public boolean onCreate() {
			return false;
		}	
		
	
		
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode)
				throws FileNotFoundException {
			ParcelFileDescriptor pfd = null;
			try {
				String uriString = uri.toString();
				boolean isAsset = false;
				String path = null;
				// Only these two prefixes set path; any other URI skips the block below and
				// returns null.
				if(uriString.startsWith("file:///android_asset/")) {
					path = uriString.substring("file:///android_asset/".length());
					isAsset = true;
				} else if(uriString.startsWith(ContentUris.cacheUriPrefix)) {
					path = uriString.substring(ContentUris.cacheUriPrefix.length());
					isAsset = false;
				}
				
				if(path != null) {
					// Only cached files are served; asset URIs are ignored
					if (!isAsset) {
						// Checked before resolving, so cache paths like a/../b or a/%2E%2E/b are
						// refused.
						if (hasParentSegment(path))
							throw new FileNotFoundException("invalid cache path " + path);
						File ret = CacheManagerBase.getWebCache().getRelativeFile(path);
						if (!ret.exists()) 
							Logger.w("cache file doesn't exist %s", ret);
						pfd = ParcelFileDescriptor.open(ret, ParcelFileDescriptor.MODE_READ_ONLY);
					} 
				}
			} catch (Exception e) {
				// Every exception is logged and swallowed, including the FileNotFoundException for
				// a parent segment or a missing file, so callers get null instead.
				Logger.w(e, "openFile failed %s", uri);
			}
			return pfd;
		}
		
		/**
		 * Splits both the raw path and its percent-decoded form on forward and back slashes and
		 * trims each segment, so a segment " .. " between back slashes counts as well as a/../b.
		 */
		private static boolean hasParentSegment(String path) {
			for (String candidate : new String[] {path, Uri.decode(path)}) {
				for (String segment : candidate.split("[/\\\\]")) {
					if ("..".equals(segment.trim()))
						return true;
				}
			}
			return false;
		}
		
	  @Override
	  public String getType(Uri uri) {
	      return null;
	  }
	  
	  
		@Override
		 public Uri insert(Uri uri, ContentValues values) {
			 return null; 
		 } 

			
		@Override
		public int update(Uri uri, ContentValues values, String where,
				String[] whereArgs) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String where, String[] whereArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			return null;
		}
}
