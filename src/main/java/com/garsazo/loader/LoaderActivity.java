/*
 * Checks that the game's data files on external storage are present and current, downloads and
 * unpacks them when they are not, and then hands off to the Babel3d game activity. A
 * DownloadThread runs a state machine: verify the files against a descriptor XML, fetch that XML
 * and check free space, wait for the user's confirmation, clear APP_PATH, download each listed
 * file, move the XML into APP_PATH, unzip archives and verify again. XMLHandler turns the XML into
 * a LoaderTaskDescriptor, kept in the static ldTask and reused by every step. The thread drives
 * dialogs, the progress bar and labels through runOnUiThread helpers, and dialog answers feed back
 * through continueDownload, stopThread and finish.
 */
package com.garsazo.loader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsazo.app.R;
import com.welvodor.babelrising3d.Babel3d;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class LoaderActivity extends Activity implements View.OnClickListener 
{
    public static final boolean LOADER_VERSION = true;
    /**
     * When true, both download steps use the loader_download_url_sfr resource instead of
     * loader_download_url.
     */
    public static boolean       SFR_VERSION    = false;
    
    /**
     * Set in onCreate; the descriptor XML is first downloaded into SD_PATH, while APP_PATH (its
     * files subfolder) holds the game files and the accepted XML.
     */
    public static String 		SD_PATH 		= null;  
    public static String 		APP_PATH 		= null;  
    public static String		PACKAGE_NAME 	= null;
    
    // pointer to current activity
    private static LoaderActivity loadAct = null;
    
    // class used to store downloader task information
    class LoaderTaskDescriptor
    {
    	public String 				downloadURL 	= null;	// server url
    	/**
    	 * Each entry is compared with the installed package's versionName, a space and its
    	 * versionCode.
    	 */
    	public ArrayList<String>	versions 		= new ArrayList<String>();	// required versions		
    	/**
    	 * In megabytes; checkSpaceAvailable asks for twice this much free space.
    	 */
    	public int 					spaceRequired 	= 0;	// required space
    	/**
    	 * files, hash and type are appended together for each file-like tag in XMLHandler, so one
    	 * index names the same file in all three lists and the loops walk them with parallel
    	 * iterators.
    	 */
    	public ArrayList<String>	files 			= new ArrayList<String>();	// files
    	public ArrayList<Long> 		hash 			= new ArrayList<Long>();	// crc32 checksum of files
    	public ArrayList<Integer>	type 			= new ArrayList<Integer>();	// type of file
    }
    
    /**
     * Once set, checkFiles and unzipFiles reuse this descriptor instead of reparsing the XML in
     * APP_PATH.
     */
    private static LoaderTaskDescriptor ldTask = null;
    
    // types of files to be downloaded
    private static final int FILE_TYPE_DOWNLOAD = 0;	// downloaded to the app path
    private static final int FILE_TYPE_RESOURCE = 1;	// expected in the app path, not downloaded
    /**
     * Zip archives are extracted into APP_PATH and then deleted, so checkFiles does not checksum
     * them.
     */
    private static final int FILE_TYPE_ZIP 		= 2;	// zip format
    
    // ------------------------------------------- Downloader task ---------------------------------------------
    
    private static int aditionalSpaceRequired = 0;
    
    // thread used to download the files
    private static DownloadThread downloadThread = null;
    
    // task used to download al files
    private static Downloader task = null;

    // variables used to update the progress bar 
    private static int progress = 0;
    private ProgressBar pBar = null;
    /**
     * Last text shown in tView; written only inside a runnable posted to the UI thread.
     */
    private static String fileName = null;
    private TextView tView = null;
    private Button cancelButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Must be set before the paths below, which are built from it.
		PACKAGE_NAME = getApplicationContext().getPackageName();
		
		// For a package a.b this yields <external storage root>/Android/data/a.b, and APP_PATH
		// appends /files.
		SD_PATH  = Environment.getExternalStorageDirectory() + "/Android/data/" + PACKAGE_NAME;
		APP_PATH = SD_PATH  + "/files";
		
		// Static pointer the helpers use to post work with runOnUiThread and as the context for
		// new Downloader tasks and dialogs.
		loadAct = this;
		// Hands off to the game straight from onCreate; DownloadThread also calls this once the
		// files verify.
		startGameActivity();
	}
	 
	private void startGameActivity() {
		
		// Hide loader
		Intent i = new Intent(loadAct, Babel3d.class);
		// CLEAR_TOP brings an existing game activity to the front and closes the activities above
		// it instead of stacking another copy; finish then removes the loader.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loadAct.startActivity(i);
		loadAct.finish();
	}

	/**
	 * Every quitting dialog button and the cancel button end here, so the download thread is
	 * stopped; clearing the reference makes a later stop through displayDialog do nothing.
	 */
	public void finish() 
	{
		super.finish();
		
		if (downloadThread != null)
		{
			downloadThread.stopThread();
			downloadThread = null;
		}
	}
	
	/**
	 * Clicks routed to the activity do nothing; the cancel button gets its own listener in
	 * checkFiles.
	 */
	public void onClick(View v) {
	}

	// ------------------------------------------------- DOWNLOAD THREAD ----------------------------------------------------
	class DownloadThread extends Thread
	{
		// states in wich the thread can be
		private static final int STATE_CHECK_FILES 	 	= 0;
		private static final int STATE_DOWNLOAD_XML  	= 1;
		/**
		 * No case handles this state, so the run loop cycles without work until continueDownload
		 * sets STATE_DELETE or stopThread ends the loop.
		 */
		private static final int STATE_DOWNLOAD_CONFIRM	= 2;
		private static final int STATE_DELETE 	 		= 3;
		private static final int STATE_DOWNLOAD 		= 4;
		private static final int STATE_DOWNLOAD_DONE	= 5;
		private static final int STATE_POST_DOWNLOAD	= 6;
		
		/**
		 * Both fields are volatile because stopThread and continueDownload are called from
		 * UI-thread callbacks while run reads them on this thread.
		 */
		private volatile boolean cancel = false;	// if this thread is running or canceled
    	private volatile int state = STATE_CHECK_FILES;
		
		@Override
    	public final void run()
    	{
			// Each run starts with verification, whatever state a previous run left behind.
			state = STATE_CHECK_FILES;
			// the views of the loader's layout (loader_main) that this thread updates
			pBar = (ProgressBar) findViewById(R.id.progressBar1);
			tView = (TextView) findViewById(R.id.textView1);
			cancelButton = (Button) findViewById(R.id.button1);

    		while (!cancel)
    		{
    			switch (state)
    			{
    				// states used by the thread;
    				case STATE_CHECK_FILES:
    				{
        				// verify if the sd card is mounted
        				if (checkSdCard())
        				{
        					// checkFiles also compares the package version with the XML, so a
        					// version mismatch leads to a new download just as a bad checksum
        					// does.
        					boolean done = checkFiles();
        					
        					if (done)
    						{
                    			// start the game 
        						startGameActivity();
        						// Sets cancel, so the loop exits after this pass.
        						stopThread();
                    		}
                    		else
                    		{
                    			// Missing XML, bad checksum or wrong version all lead here.
                    			state = STATE_DOWNLOAD_XML;
                    		}
        				}
        				else
        				{
        					// stop=true makes the UI thread call stopThread; the loop ends once it
        					// sees the flag.
        					displayDialog(DIALOG_NO_CARD, true);
        				}
        				break;
    				}
    				case STATE_DOWNLOAD_XML:
    				{
    					// verify if internet is connected
        				if (checkNetwork())
        				{
	    					// download the xml file from server
    						task = new Downloader(loadAct);
    						// Arguments are a server URL resource, the XML file name and the
    						// target folder SD_PATH; the loop below spins until the Downloader
    						// reports done.
    						if (SFR_VERSION)
    							task.execute(getString(R.string.loader_download_url_sfr),
    										 getString(R.string.loader_download_xml),
    										 SD_PATH);
    						else
    							task.execute(getString(R.string.loader_download_url),
    									     getString(R.string.loader_download_xml),
    									     SD_PATH);
	    					
	    					while (!task.isDownloadDone());
		
	    					// parse the xml file
	    					ldTask = parseXML(SD_PATH);
	    					
	    					// parseXML returns null on an IO or SAX error, reported as a server
	    					// error.
	    					if (ldTask != null)
	    					{
	    						// verify if enough space is available
			    				aditionalSpaceRequired = checkSpaceAvailable(ldTask.spaceRequired);
			    				// 0 means enough room; any other value is the shortfall in MB
			    				// shown by DIALOG_NO_SPACE.
			    				if (aditionalSpaceRequired == 0)
			    				{
			    					displayDialog(DIALOG_DOWNLOAD_CONFIRM, false);
			    					// The thread now idles until the confirm dialog's answer
			    					// arrives.
			    					state = STATE_DOWNLOAD_CONFIRM;
			    				}
			    				else
			    				{
		    						// not enough space -> show warning dialog
									displayDialog(DIALOG_NO_SPACE, true);
			    				}	    							
	    					}
	    					else
	    					{
	    						// error in xml
								displayDialog(DIALOG_SERVER_ERROR, true);
	    					}
        				}
    					
        				else
        				{
    						// internet not connected -> put a error message! 
							displayDialog(DIALOG_NO_CONECTIIVITY, true);
        				}

    					break;
    				}
    				// reached through continueDownload()
    				case STATE_DELETE:
    				{
            			// Inside this thread the name resolves to DownloadThread.deleteFiles,
            			// which removes every file under APP_PATH but keeps the folders, before
            			// the new set is fetched.
            			deleteFiles(new File(APP_PATH));
            			state = STATE_DOWNLOAD;
            			break;
    				}
    				case STATE_DOWNLOAD:
    				{
    					// get iterator over each file type
    					Iterator<String> nameIterator = ldTask.files.iterator();
    					// Advanced once per name, so it stays aligned with nameIterator.
    					Iterator<Integer> typeIterator = ldTask.type.iterator();

    					while (nameIterator.hasNext())
    					{
    						// get the name of thefile
    						String fName = nameIterator.next();
    						int fType = typeIterator.next().intValue();
    						
	    					if (checkNetwork())
	    					{
		    					// Resource entries are expected to be present already; only
		    					// download and zip entries are fetched into APP_PATH.
		    					if (fType != FILE_TYPE_RESOURCE)
		    					{
		    						task = new Downloader(loadAct);
			    					// download files to the app path in sd 
		    						if (SFR_VERSION)
		    							task.execute(getString(R.string.loader_download_url_sfr), fName, APP_PATH);
		    						else
		    							task.execute(getString(R.string.loader_download_url), fName, APP_PATH);
			    					while (!task.isDownloadDone());
		    					}
		    					
	    					}
	    					else
	    					{
	    						displayDialog(DIALOG_NO_CONECTIIVITY, true);
	    					}
    					}
    					// Reached after the loop over every listed entry ends.
    					state = STATE_DOWNLOAD_DONE;
    					break;
    				}
        			case STATE_DOWNLOAD_DONE:
        			{
        				// download done!!! -> move the xml file from the sd path to the app path on sd card
						File xmlFile   = new File(SD_PATH, getString(R.string.loader_download_xml));
						File newXmlFile = new File(APP_PATH, getString(R.string.loader_download_xml));
						// Later checks look for the XML in APP_PATH, so until this move a run
						// treats the set as not installed.
						xmlFile.renameTo(newXmlFile);
						state = STATE_POST_DOWNLOAD;
						break;
        			}
        			case STATE_POST_DOWNLOAD:
        			{
        				// extract the files from the zip (if any)
        				if (unzipFiles() && checkFiles())
        				{
        					// start the game
        					startGameActivity();
        					stopThread();
        				}
        				else
        				{
        					// install or check failed -> show the error and stop
        					displayDialog(DIALOG_SERVER_ERROR, true);
        					stopThread();
        				}
        				break;
        			}
    			}
    		}
    	}
    	
    	/**
    	 * Can be called from any thread: sets the flag polled by run and by the checksum and unzip
    	 * loops, and cancels the Downloader currently held in the shared static task.
    	 */
    	public void stopThread()
		{
    		cancel = true;
    		if (task != null)
    		{
    			task.cancel(true);
    		}
		}
		
		// continue download after a dialog answer
		public void continueDownload()
		{
			// Yes on the download prompt, and No or back on the cancel prompt, come here; either
			// way the next pass clears APP_PATH and downloads everything again.
			state = STATE_DELETE;
		}
		
    	// check if all files from the xml file exist and have the correct crc32 checksum
		private boolean checkFiles()
		{
        	// verify if the xml file exists in the app path on sd card
			if (new File(APP_PATH, getString(R.string.loader_download_xml)).exists())
			{
	    		// get the parsed xml file
				if (ldTask == null)
					ldTask = parseXML(APP_PATH);
				
				// A missing XML, parse failure, version miss, missing file, read error, checksum
				// mismatch or cancel returns false; true means every non-zip entry passed.
				if (ldTask != null)
				{
					updateTaskName(getString(R.string.loader_check));
					updateFileName(null);
					updateProgressBar(0);
					// Pressing cancel during the check quits through finish instead of opening the
					// cancel prompt.
					cancelButton.setOnClickListener(new View.OnClickListener(){ 
		                public void onClick(View view){
		                	finish();
		                }
		            });

					// verify if the version is ok!
	            	try 
	            	{
						PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						// For example, versionName 1.2 and versionCode 7 give "1.2 7", which must
						// equal one version tag value exactly.
						String currentVersion = packageInfo.versionName + " " + packageInfo.versionCode;

						Iterator<String> itr = ldTask.versions.iterator();
						boolean found = false;
						
						while (itr.hasNext())
						{
		                   String version = itr.next();
		                   if (currentVersion.equals(version)) {
		                	   found = true;
		                	   break;
		                	   }
		                }
						
						if (!found)
						{
							return false;
						}
					} 
	            	catch (PackageManager.NameNotFoundException e) 
	            	{
						// If the package lookup fails, the version test is skipped and the file
						// checks still run.
						e.printStackTrace();
					}

					// get a iterator over the files
					Iterator<String> nameIterator = ldTask.files.iterator();
					// get a iterator over the crc32 
					Iterator<Long> hashIterator = ldTask.hash.iterator();
					Iterator<Integer> typeIterator = ldTask.type.iterator();
					// for each file
					while (nameIterator.hasNext())
					{
						String fName = nameIterator.next();
						long fHash = hashIterator.next().longValue();
						updateFileName(fName);
						File sdFile = new File(APP_PATH, fName);
							
						// Resource entries are checked here as well as downloaded ones; only zip
						// archives are skipped.
						if (typeIterator.next().intValue() != FILE_TYPE_ZIP)
						{
							// verify if file exists
							if (sdFile.exists())
							{
								// get the crc32 checksum
								CRC32 crc = new CRC32();
								try 
								{
									FileInputStream fis = new FileInputStream(sdFile);
									byte[] buffer = new byte[1024];
									// File size, the denominator of the progress percentage.
									long totalLength = sdFile.length();
									long currentLength = 0;
									int count;
								
									while ((count = fis.read(buffer)) != -1) 
									{
										crc.update(buffer, 0, count);
										
										currentLength += count;
										// Percent of this file read so far, e.g. 1024 of 4096
										// bytes gives 25.
										updateProgressBar((int)(currentLength * 100 / totalLength));
										// Cancel is polled after each 1 KB block, so stopThread
										// interrupts a long check.
										if (cancel) return false;
									}
								} 
								catch (FileNotFoundException e) 
								{
									return false;
								} 
								catch (IOException e) 
								{
									return false;
								}
								// verify if the crc32 is the one in the xml 
								if (crc.getValue() != fHash)
								{
									return false;
								}
							}
							else
							{
								return false;
							}
						}
					}
				}
				else
				{
					return false;
				}
			}
			else
			{
				// file does not exists!!! in apl path on sd card
				return false;
			}
			
			return true;
		}

		/**
		 * Extracts every zip entry of the descriptor into APP_PATH and deletes each archive once
		 * read; returns false on a missing XML, parse failure, read or write error, an entry
		 * outside APP_PATH, or cancel.
		 */
		public boolean unzipFiles()
		{
			updateTaskName(getString(R.string.loader_install));
			updateFileName(null);
			updateProgressBar(0);
			
			// verify if the xml file exists in the app path
			File sdFile = new File(APP_PATH, getString(R.string.loader_download_xml));
			if (sdFile.exists())
			{
	    		// get the parsed xml file
				if (ldTask == null)
					ldTask = parseXML(APP_PATH);
				
				if (ldTask != null)
				{
					// get a iterator over the files
					Iterator<String> nameIterator = ldTask.files.iterator();
					// get a iterator over the file types
					Iterator<Integer> typeIterator = ldTask.type.iterator();
						
					// for each file
					while (nameIterator.hasNext())
					{
						String fName = nameIterator.next();
						File zipFile = new File(APP_PATH, fName);

						if (typeIterator.next().intValue() == FILE_TYPE_ZIP)
						{
							try
							{
								// Open zip file
								FileInputStream fis = new FileInputStream(zipFile);
								ZipInputStream zip = new ZipInputStream(new BufferedInputStream(fis));
								ZipEntry ze = null;
								
						        while ((ze = zip.getNextEntry()) != null) 
						        {
						        	// Entry names are resolved under APP_PATH, so a name
						        	// containing .. could point elsewhere; the IOException below
						        	// makes the whole install fail.
						        	File resFile = new File(APP_PATH, ze.getName());
						        	if (!isInsideAppPath(resFile))
						        	{
						        		throw new IOException("Zip entry outside of app path: " + ze.getName());
						        	}
						            // create directory structure if necessary
					            	if (ze.isDirectory()) 
					            	{
					            		// Directory entries only create folders and carry no data.
					            		resFile.mkdirs();
						            	continue;
						            }
						            
					            	// Update file stage
					            	updateFileName(resFile.getName());
					            	updateProgressBar(0);
					            	
					            	// Replaces any existing file of the same name.
					            	FileOutputStream fos = new FileOutputStream(resFile);
					            	long totalLength = ze.getSize();
					            	long currentLength = 0;
					            	int count;
					            	byte[] buffer = new byte[1024];
					            	while ((count = zip.read(buffer)) != -1) 
					            	{
					                	fos.write(buffer, 0, count);
					                	
										currentLength += count;
										// Percent of this entry written, based on the size stored
										// in the zip entry.
										updateProgressBar((int)(currentLength * 100 / totalLength));
										if (cancel) return false;
					            	}
					        	}
					            
						        // Delete zip file
						        zipFile.delete();
					    	}
							catch (FileNotFoundException e) 
							{
								return false;
							} 
							catch (IOException e) 
							{
								return false;
							}
						}
					}
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
			
			return true;
		}
		
		/**
		 * Compares canonical paths, which resolve .. and symbolic links; the added separator keeps
		 * a sibling such as files2 from matching files. With base /x/files, /x/files/a passes
		 * while /x/files2/a and /x/a fail.
		 */
		private boolean isInsideAppPath(File file) throws IOException
		{
			String base = new File(APP_PATH).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(base) || path.startsWith(base + File.separator);
		}
		
    	/**
    	 * Removes files at any depth but leaves every folder in place; a null listing does
    	 * nothing.
    	 */
    	private void deleteFiles(File folder)
    	{
    	    File[] files = folder.listFiles();
    	    if(files!=null) {
    	        for(int i=0; i<files.length; i++) 
    	        {
    	            File fn = files[i];
    	            if (fn.exists())
    	            {
		            	if (fn.isFile()) 
		            	{
		            		fn.delete();
		            	}
		            	else
		            	{
		            		deleteFiles(fn);
		            	}
    	            }
    	        }
    	    }
    	}
	}
    
    // class used for parsing the xml files
	class XMLHandler implements ContentHandler
	{
		// the task descriptor
		private LoaderTaskDescriptor desc = null;
		
		// the constructor
		public XMLHandler(LoaderTaskDescriptor descriptor)
		{
			// parseXML passes a new descriptor for each parse, and this handler only appends to
			// it.
			desc = descriptor;
		}
		
		/**
		 * Only startElement does work; all values come from attributes, never from text content.
		 */
		public void characters(char[] ch, int start, int length)
				throws SAXException 
		{			
		}

		public void endDocument() throws SAXException 
		{
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException 
		{
		}

		public void endPrefixMapping(String prefix) throws SAXException 
		{
		}

		public void ignorableWhitespace(char[] ch, int start, int length)
				throws SAXException 
		{
		}

		public void processingInstruction(String target, String data)
				throws SAXException 
		{
		}

		public void setDocumentLocator(Locator locator) 
		{
		}

		public void skippedEntity(String name) throws SAXException 
		{
		}

		public void startDocument() throws SAXException 
		{
		}

		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException 
		{
			// get the value of the first attribute
			String value = atts.getValue(0);
			
			// test if tag is download url
			if (localName.equalsIgnoreCase("serverurl"))
			{
				// Attributes are read by position, not by name: the first holds the value and, for
				// file-like tags, the second holds the checksum; tag names match
				// case-insensitively.
				desc.downloadURL = value;
			}
			
			// test if tag is version
			if (localName.equalsIgnoreCase("version"))
			{
				desc.versions.add(value);
			}
			
			// test if tag is space_required
			if (localName.equalsIgnoreCase("space_required"))
			{
				// In megabytes; see checkSpaceAvailable.
				desc.spaceRequired = Integer.parseInt(value);
			}
			
			// test if tag is file
			if (localName.equalsIgnoreCase("file"))
			{
				// Name, checksum and type are appended together so the three lists stay
				// index-aligned.
				desc.files.add(value);
				value = atts.getValue(1);
				desc.hash.add(Long.parseLong(value));
				desc.type.add(FILE_TYPE_DOWNLOAD);
			}
			
			// test if tag is resource
			if (localName.equalsIgnoreCase("resfile"))
			{
				// Listed and checksummed like a file, but the download step skips it.
				desc.files.add(value);
				value = atts.getValue(1);
				desc.hash.add(Long.parseLong(value));
				desc.type.add(FILE_TYPE_RESOURCE);
			}

			// test if tag is zip
			if (localName.equalsIgnoreCase("zipfile"))
			{
				desc.files.add(value);
				value = atts.getValue(1);
				desc.hash.add(Long.parseLong(value));
				desc.type.add(FILE_TYPE_ZIP);
			}
		}

		public void startPrefixMapping(String prefix, String uri)
				throws SAXException 
		{
		}
		
	}
	
	// ------------------------------------------------------- HELPER FUNCTIONS ---------------------------------------------------------------------
	// function that parses the xml file
	private LoaderTaskDescriptor parseXML(String dir)
	{
		// Returns the filled descriptor, or null if the file cannot be opened or read or the SAX
		// parse fails; an XML with none of the known tags still yields an empty descriptor.
		LoaderTaskDescriptor descriptor = new LoaderTaskDescriptor();
		
		try 
		{
			// open the downloaded xml file from the given directory
			File xmlFile   = new File(dir, getString(R.string.loader_download_xml));
			FileInputStream xmlStream = new FileInputStream(xmlFile);
			// parse the xml file
			XMLHandler handler = new XMLHandler(descriptor);
			try 
			{
				// The handler fills descriptor in place while the stream is parsed.
				android.util.Xml.parse(xmlStream, Xml.Encoding.UTF_8, handler);
			} 
			catch (SAXException e) 
			{
				Log.d("Loader","Parse xml : SAX exception!!!");
				descriptor = null;
			}
		}
		catch (IOException e)
		{
			Log.d("Loader","Parse xml : IO exception!!!");
			descriptor = null;
		}
		
		return descriptor;
	}

	// runs on UI thread
	public void updateProgressBar(final int percent)
	{
		// Posted to the UI thread because callers run on DownloadThread; the value is clamped to
		// 0..100, so 130 shows as 100, and the bar is touched only when the value changes.
		loadAct.runOnUiThread(new Runnable()
		{
			public final void run()
			{
				int p = percent;
				if (p > 100) p = 100;
				else if (p < 0) p = 0;
				if (p != pBar.getProgress()) 
				{
					progress = p;
					pBar.setProgress(progress);
				}
			}
		});
	}

	public void updateFileName(final String name)
	{
		loadAct.runOnUiThread(new Runnable()
		{
			public final void run()
			{
				fileName = name;
				tView.setText(name);
			}
		});
	}
	
	public void updateTaskName(final String name)
	{
		loadAct.runOnUiThread(new Runnable()
		{
			public final void run()
			{
				// Looked up on each call, unlike tView and pBar, which are cached in run.
				TextView tv = (TextView) findViewById (R.id.textView2);
				tv.setText(name);
			}
		});
	}
	
	private int checkSpaceAvailable(int space)
	{
      	// get the available space from sd card
    	StatFs statFs = new StatFs(SD_PATH);
    	// Free bytes are free blocks times block size, held in a long so large cards do not
    	// overflow an int.
    	long nBlocks = statFs.getFreeBlocks();
    	int iBlockSize = statFs.getBlockSize();
    	long lSize = nBlocks * iBlockSize;
    	// require twice the size given by the xml (for the crc32 check more space is needed)
    	long spaceDif = lSize - (space * 1024L * 1024L * 2);

    	// verify if enough space is available
		return ((spaceDif > 0) ? 0 : Math.max(1, (int)-(spaceDif/1024/1024)));
	}
	
	private boolean checkSdCard()
	{
		// Any state other than mounted read-write counts as no card.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public boolean checkNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means no active network.
        if (netInfo != null && netInfo.isConnected())
        {
            return true;
        }
        return false;
	}
	
	/**
	 * Ids passed to showDialog through displayDialog and mapped to builders in onCreateDialog.
	 */
	public static final int DIALOG_NO_CONECTIIVITY 	= 0;
	public static final int DIALOG_NO_SPACE 			= 1;
	public static final int DIALOG_DOWNLOAD_CONFIRM 	= 2;
	public static final int DIALOG_SERVER_ERROR 		= 3;
	public static final int DIALOG_NO_CARD 			= 4;
	public static final int DIALOG_CANCEL				= 5;
	
	/**
	 * Can be called from DownloadThread: posts to the UI thread, stops the download thread first
	 * when stop is true, then shows the dialog.
	 */
	public void displayDialog(final int id, final boolean stop)
	{
		loadAct.runOnUiThread(new Runnable()
		{
			public final void run()
			{
				if (stop)
					if (downloadThread != null)
						downloadThread.stopThread();
				
				// Activity builds the managed dialog for an id once through onCreateDialog and
				// reuses it afterwards, so text filled in there keeps its first value.
				showDialog(id);
			}
		});
	}
	
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(loadAct);
		switch (id)
		{
		case DIALOG_NO_CONECTIIVITY:
			alert.setMessage(getString(R.string.loader_no_connection));
        	alert.setPositiveButton (getString(R.string.loader_ok_button),new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int which) 
        		{
        			finish();
        		}
        	});
        	
        	dialog = alert.create();
			break;
			
		case DIALOG_NO_SPACE:
			String text = getString(R.string.loader_no_space);
			// The %d placeholder becomes the MB shortfall from checkSpaceAvailable, e.g. 50.
			text = text.replace("%d", "" + aditionalSpaceRequired);
			alert.setMessage(text);
        	alert.setPositiveButton (getString(R.string.loader_ok_button),new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int which) 
        		{
        			finish();
        		}
        	});
        	
        	dialog = alert.create();
			break;
			
		case DIALOG_DOWNLOAD_CONFIRM:
			text = getString(R.string.loader_download_confirm);
			// Reads ldTask, which is set whenever this id is shown from STATE_DOWNLOAD_XML.
			text = text.replace("%d", "" + ldTask.spaceRequired);
			alert.setMessage(text);
			alert.setPositiveButton (getString(R.string.loader_yes_button),new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Resumes the waiting thread at STATE_DELETE.
					downloadThread.continueDownload();
				}
			}).setNegativeButton (getString(R.string.loader_no_button),new DialogInterface.OnClickListener() 
        	{
	       		public void onClick(DialogInterface dialog, int which) 
	       		{
	       			finish();
	       		}
        	}).setOnCancelListener(new DialogInterface.OnCancelListener(){
        		public void onCancel(DialogInterface dialog) 
        		{
        			// Dismissing with back counts as No and quits.
        			finish();
        		}
        	});
			
			dialog = alert.create();
			break;
			
		case DIALOG_SERVER_ERROR:
			alert.setMessage(getString(R.string.loader_server_error));
			alert.setPositiveButton (getString(R.string.loader_ok_button),new DialogInterface.OnClickListener() 
			{
	       		public void onClick(DialogInterface dialog, int which) 
	       		{
	       			finish();
	       		}
			});
			
			dialog = alert.create();
			break;

		case DIALOG_NO_CARD:
			alert.setMessage(getString(R.string.loader_no_card));
			alert.setPositiveButton (getString(R.string.loader_ok_button),new DialogInterface.OnClickListener() 
			{
	       		public void onClick(DialogInterface dialog, int which) 
	       		{
	       			finish();
	       		}
			});
			
			dialog = alert.create();
			break;
			
		case DIALOG_CANCEL:
			alert.setMessage(getString(R.string.loader_confirm_cancel));
        	alert.setPositiveButton (getString(R.string.loader_yes_button),new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int which) 
        		{
        			finish();
        		}
        	}).setNegativeButton (getString(R.string.loader_no_button), new DialogInterface.OnClickListener() 
        	{
	       		public void onClick(DialogInterface dialog, int which) 
	       		{
	       			// No and back both resume through continueDownload, which restarts at
	       			// STATE_DELETE rather than where the download was.
	       			downloadThread.continueDownload();
	       		}
        	}).setOnCancelListener(new DialogInterface.OnCancelListener(){
        		public void onCancel(DialogInterface dialog) 
        		{
        			downloadThread.continueDownload();
        		}
        	});
        	
        	dialog = alert.create();
			break;
		}
		
		// An id outside the six constants returns null.
		return dialog;
	}
	
    /**
     * Recursively deletes file, and for a folder all of its contents and then the folder itself;
     * null means APP_PATH. Unlike DownloadThread's version, this one removes folders too.
     */
    public void deleteFiles(File file)
    {
        if (file == null)
        {
            file = new File(APP_PATH);
        }

        if (file.isDirectory())
        {
        	//call this function for all files
        	File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFiles(files[i]);
            }
            //now all files have been deleted
            file.delete();
        }
        else
            file.delete();
    }
}
