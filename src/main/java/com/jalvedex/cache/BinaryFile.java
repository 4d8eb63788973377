package com.jalvedex.cache;

import com.jalvedex.Papaya;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Binary content that is either a file or an asset of the application.
 */
public final class BinaryFile {
	private final File file;
	private final String assetName;

	public BinaryFile(File file) {
		this.file = file;
		this.assetName = null;
	}

	public BinaryFile(String assetName) {
		this.file = null;
		this.assetName = assetName;
	}

	/** The opened content, or null when it can't be opened. */
	public InputStream openInput() {
		try {
			if (this.file != null)
				return new FileInputStream(this.file);
			return Papaya.getApplicationContext().getAssets().open(this.assetName);
		} catch (Exception e) {
			Logger.w(e, "Failed to open %s", this);
			return null;
		}
	}

	@Override
	public String toString() {
		return this.file != null ? this.file.getPath() : "asset:" + this.assetName;
	}
}
