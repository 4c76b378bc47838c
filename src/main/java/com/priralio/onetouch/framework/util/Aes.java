/*
 * encrypt and decrypt share the transformation and keySpec, so the output of one is the input of
 * the other: the 16-byte IV followed by the cipher text.
 */
package com.priralio.onetouch.framework.util;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding under the UTF-8 bytes
 * of the key string (16 characters give AES-128). encrypt puts a fresh random 16-byte IV in front
 * of the cipher text; decrypt takes the IV from there. Both ends of OneTouch and the stored
 * pairing use this same form.
 */
public class Aes
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static byte[] encrypt(byte[] data, String key) throws Exception
	{
		byte[] iv = new byte[IV_LENGTH];
		// A new IV for every call makes two encryptions of the same data differ.
		new SecureRandom().nextBytes(iv);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data);

		// PKCS5 pads to a whole block; e.g. 20 data bytes pad to 32, so the result is 16 + 32 = 48
		// bytes.
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	public static byte[] decrypt(byte[] data, String key) throws Exception
	{
		// Data shorter than the IV or not a whole number of blocks after it throws here.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new IvParameterSpec(data, 0, IV_LENGTH));
		// Decrypts only the bytes after the IV, reading them from the same array without copying.
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	private static SecretKeySpec keySpec(String key)
	{
		// The key must come to 16, 24 or 32 UTF-8 bytes; any other length makes Cipher.init throw
		// InvalidKeyException.
		return new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "AES");
	}
}
