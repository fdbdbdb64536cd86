package com.eltatec.emailmepro.common;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes the stored SMTP password. AES with a key derived from a fixed app constant; the result
 * is the random IV followed by the cipher text, in Base64. A null value stays null.
 */
public class SimpleCrypto {

	private static final String KEY_SEED = "com.eltatec.emailmepro.SimpleCrypto";
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static String encrypt(String cleartext) {
		if (cleartext == null) {
			return null;
		}

		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);

			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));

			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (Exception ex) {
			throw new RuntimeException("Unable to encrypt", ex);
		}
	}

	/**
	 * A value that cannot be decoded (not written by encrypt) gives an empty string.
	 */
	public static String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}

		try {
			byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);

			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
			byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(decrypted, "UTF-8");
		} catch (Exception ex) {
			Utils.LogError("Unable to decrypt", ex);
			return "";
		}
	}

	private static SecretKeySpec getKey() throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
		return new SecretKeySpec(key, "AES");
	}
}
