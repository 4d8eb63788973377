/*
 * Stores byte arrays on disk under string keys, in a named directory on external storage or in the
 * app's private storage. initCache must run first, because it sets cacheDir and every file method
 * below reads it. A key becomes a store name through the subclass's keyToStoreName, and getKeyFile
 * then places that name in a subdirectory named by its first two characters. Subclasses supply the
 * store naming, their own setup and teardown, and the assets check.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public abstract class AbstractFileCache {
	private File cacheDir;
	private String cacheDirName;
	protected Context context;

	public AbstractFileCache(String cacheDir, Context context) {
		this.cacheDirName = cacheDir;
		this.context = context;
	}

	/**
	 * The store name needs at least two characters, or substring throws; "abcdef" maps to
	 * cacheDir/ab/abcdef, and a file left at cacheDir/abcdef is moved there.
	 */
	private File getKeyFile(String storeName) {
		String subDirName = storeName.substring(0, 2);
		File oldFile = new File(this.cacheDir, storeName);
		File parent = new File(this.cacheDir, subDirName);
		if (parent.exists() == false) {
			if (Logger.verbose)
				Logger.d("subDir is not exit create : %s",
						parent.getAbsolutePath());
			parent.mkdir();
		}

		File newFile = new File(parent, storeName);
		// The old flat file is copied into the subdirectory and then deleted; if opening it fails,
		// it stays where it is and the new path is still returned.
		if ((oldFile.exists()) && (oldFile.isFile())) {
			if (Logger.verbose)
				Logger.w("oldFile is file, copy to newfile old %s new %s",
						oldFile.getAbsolutePath(), newFile.getAbsolutePath());
			try {
				FileInputStream fileIn = new FileInputStream(oldFile);
				FileUtils.writeStreamToFile(newFile, fileIn);
				FileUtils.deleteFile(oldFile);
				if (Logger.verbose)
					Logger.d("delete file %s", oldFile.getAbsolutePath());
			} catch (FileNotFoundException exception) {
				Logger.e(exception, "get cache file error key = %s", storeName);
			}
		}
		return newFile;
	}

	public boolean clearCache() {
		FileUtils.clearDir(this.cacheDir);
		return true;
	}

	public void close() {
		doClose();
	}

	protected abstract void doClose();

	protected abstract boolean doInitCache();

	public File getCacheDir() {
		return this.cacheDir;
	}

	public String getCacheDirName() {
		return this.cacheDirName;
	}

	public File getCacheFile(String key) {
		return getKeyFile(keyToStoreName(key));
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * The path is joined with "/" as text, so a leading slash in relativePath gives a double
	 * slash.
	 */
	public File getRelativeFile(String relativePath) {
		return new File(this.cacheDir.getAbsolutePath() + "/" + relativePath);
	}

	/**
	 * Strips the cache directory and the slash after it; with cacheDir /c and file /c/ab/abcdef
	 * this gives "ab/abcdef". A null file gives "". The file must lie under cacheDir for the cut
	 * to be right.
	 */
	public String getUriPath(File file) {
		String path = "";
		if (file != null)
			path = file.getAbsolutePath().substring(
					this.cacheDir.getAbsolutePath().length() + 1);

		return path;
	}

	public boolean initCache() {
		prepareCacheDir();

		// doInitCache is skipped when the directory still doesn't exist, and the result is then
		// false.
		return (FileUtils.exist(this.cacheDir)) && (doInitCache());
	}

	public abstract boolean isInAssets(String filename);

	protected abstract String keyToStoreName(String key);

	public byte[] loadBytesWithKey(String key) {
		return FileUtils.dataFromFile(getCacheFile(key));
	}

	protected void prepareCacheDir() {
		if (CacheConfig.useExternalStorage) {
			this.cacheDir = new File(Environment.getExternalStorageDirectory(), this.cacheDirName);
			if (!this.cacheDir.exists()) {
				this.cacheDir.mkdirs();
			}
			Logger.i("cache dir in external storage");
		} else {
			// Mode 0 is the private mode, and getDir creates the directory if it is missing.
			this.cacheDir = this.context.getDir(this.cacheDirName, 0);
			Logger.i("cache dir in phone storage");
		}

		if (!this.cacheDir.exists())
			Logger.w("cache dir %s, doesn't exist",
					this.cacheDir);
	}

	public boolean saveBytesWithKey(String key, byte[] data) {
		return FileUtils.writeBytesToFile(getCacheFile(key), data);
	}
}
