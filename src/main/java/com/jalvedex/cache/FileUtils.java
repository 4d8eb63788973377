package com.jalvedex.cache;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File, stream and digest helpers. Failures are logged and reported by the return value.
 */
public final class FileUtils {

	/**
	 * The text cipher of the protocol's encrypted payloads (json_iap, json_iab_verify, the script
	 * bridge's encrypt/decrypt): Blowfish in CBC mode with PKCS5 padding, keyed by the UTF-8 bytes
	 * of the key string, with the given IV. Cipher text travels as Base64 written with the given
	 * android.util.Base64 flags. Not thread-safe: callers synchronize on the instance.
	 */
	public static final class Cipher {
		private final SecretKeySpec key;
		private final IvParameterSpec iv;
		private final int base64Flags;

		public Cipher(String key, byte[] iv, int base64Flags) {
			this.key = new SecretKeySpec(StringUtils.getBytes(key), "Blowfish");
			this.iv = new IvParameterSpec(iv);
			this.base64Flags = base64Flags;
		}

		private byte[] run(int mode, byte[] input) {
			try {
				javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
				cipher.init(mode, key, iv);
				return cipher.doFinal(input);
			} catch (GeneralSecurityException e) {
				throw new IllegalArgumentException("cipher failed", e);
			}
		}

		public String encrypt(String plainText) {
			return Base64.encodeToString(run(javax.crypto.Cipher.ENCRYPT_MODE, StringUtils.getBytes(plainText)), base64Flags);
		}

		public String decrypt(String cipherText) {
			return StringUtils.utf8String(run(javax.crypto.Cipher.DECRYPT_MODE, Base64.decode(cipherText, base64Flags)), null);
		}
	}

	private FileUtils() {
	}

	public static void close(Closeable closeable) {
		if (closeable != null)
			try {
				closeable.close();
			} catch (Exception e) {
				Logger.w(e, "Failed to close %s", closeable);
			}
	}

	public static boolean exist(File file) {
		return file != null && file.exists();
	}

	public static boolean deleteFile(File file) {
		return file != null && file.exists() && file.delete();
	}

	/** Deletes everything under the folder; the folder itself stays. */
	public static void clearDir(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null)
			for (File file : files) {
				if (file.isDirectory())
					clearDir(file);
				deleteFile(file);
			}
	}

	public static byte[] dataFromFile(File file) {
		if (file == null || !file.isFile())
			return null;
		try {
			return PapayaUtil.readAll(new FileInputStream(file));
		} catch (IOException e) {
			Logger.w(e, "Failed to read %s", file);
			return null;
		}
	}

	public static String stringFromStream(InputStream input) {
		return StringUtils.utf8String(PapayaUtil.readAll(input), null);
	}

	public static boolean writeBytesToFile(File file, byte[] data) {
		OutputStream output = null;
		try {
			output = new FileOutputStream(file);
			output.write(data);
			return true;
		} catch (Exception e) {
			Logger.w(e, "Failed to write %s", file);
			return false;
		} finally {
			close(output);
		}
	}

	/** Copies the stream into the file and closes the stream. */
	public static boolean writeStreamToFile(File file, InputStream input) {
		OutputStream output = null;
		byte[] buffer = StringUtils.acquireBytes(1024);
		try {
			output = new FileOutputStream(file);
			for (int n = input.read(buffer); n != -1; n = input.read(buffer))
				output.write(buffer, 0, n);
			return true;
		} catch (IOException e) {
			Logger.w(e, "Failed to write %s", file);
			return false;
		} finally {
			StringUtils.releaseBytes(buffer);
			close(output);
			close(input);
		}
	}

	public static boolean decompressGZipToFile(InputStream input, File file) {
		try {
			return writeStreamToFile(file, new GZIPInputStream(input));
		} catch (Exception e) {
			Logger.w(e, "Failed to unzip to %s", file);
			close(input);
			return false;
		}
	}

	public static byte[] decompressZlib(InputStream input) {
		return PapayaUtil.readAll(new InflaterInputStream(input));
	}

	public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
		OutputStream output = null;
		try {
			output = new FileOutputStream(file);
			return bitmap.compress(format, quality, output);
		} catch (IOException e) {
			Logger.w(e, "Failed to save bitmap %s", file);
			return false;
		} finally {
			close(output);
		}
	}

	private static BufferedReader reader(InputStream input) throws IOException {
		return new BufferedReader(new InputStreamReader(input, "UTF-8"));
	}

	/** Adds each non-empty line of the stream to the collection. */
	public static void linesFromStream(InputStream input, Collection<String> lines) {
		try {
			BufferedReader reader = reader(input);
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				if ((line = line.trim()).length() > 0)
					lines.add(line);
		} catch (IOException e) {
			Logger.w(e, "Failed to read lines");
		} finally {
			close(input);
		}
	}

	/**
	 * Reads key=value lines into the map; outFromMap writes the same form. Lines without '=' and
	 * lines starting with '#' are skipped. The stream stays open.
	 */
	public static void mapFromStream(InputStream input, Map<String, String> map) {
		try {
			BufferedReader reader = reader(input);
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				int split = line.indexOf('=');
				if (split > 0 && !line.startsWith("#"))
					map.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
			}
		} catch (IOException e) {
			Logger.w(e, "Failed to read map");
		}
	}

	public static String outFromMap(Map<String, String> map) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet())
			builder.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		return builder.toString();
	}

	/** The value that PapayaUtil.dumps stored under the name, or null. */
	public static Object loadPotpStorage(String name) {
		byte[] data = PapayaUtil.exist(name) ? PapayaUtil.read(name) : null;
		return data == null ? null : PapayaUtil.loads(data);
	}

	/** The lower-case hex MD5 of the UTF-8 text. */
	public static String md5(String text) {
		return PapayaUtil.utf8_decode(PapayaUtil.getmd5(StringUtils.getBytes(text)));
	}
}
