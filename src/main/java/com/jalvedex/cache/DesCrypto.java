package com.jalvedex.cache;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of the card information that the ShenZhouFu card service reads.
 */
public final class DesCrypto {
	private DesCrypto() {
	}

	/**
	 * DES/ECB/PKCS5 under the first 8 bytes of key, Base64 without line breaks. Throws when the key
	 * is shorter than 8 bytes.
	 */
	public static String encode(String data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
