/*
 * Encrypts UTF-8 text with AES in ECB mode, keyed by the key string's UTF-8 bytes, and returns
 * one-line Base64.
 */
package com.cyrelio.sdk.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESSecurity {

	/**
	 * AES/ECB/PKCS5Padding，key 为 16 字节文本
	 *
	 * @return Base64 密文，失败时为 null
	 */
	public static String encrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// A key whose UTF-8 form isn't 16, 24 or 32 bytes makes init throw, and null is
			// returned.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			return Base64.encodeBytes(cipher.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
