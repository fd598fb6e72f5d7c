/*
 * Both public methods go through run, which builds a fresh Cipher on each call, so calls share no
 * state. Wrong key or iv lengths, or bad padding on decrypt, surface as GeneralSecurityException.
 */
package com.garrevan.base.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 16-byte key and iv.
 */
public class AesUtil {

	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
		return run(Cipher.ENCRYPT_MODE, data, key, iv);
	}

	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
		return run(Cipher.DECRYPT_MODE, data, key, iv);
	}

	private static byte[] run(int mode, byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		// Example: 20 bytes of data encrypt to 32, with padding filling the second 16-byte block.
		return cipher.doFinal(data);
	}
}
