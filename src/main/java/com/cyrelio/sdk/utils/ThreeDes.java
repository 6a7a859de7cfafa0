/*
 * Runs raw DESede in ECB mode without padding over the caller's bytes in either direction; any
 * failure, such as a wrong key length or data that is not a multiple of 8 bytes, prints the stack
 * trace and yields null.
 */
package com.cyrelio.sdk.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES（DESede/ECB/NoPadding），24 字节密钥，数据由调用者补齐到 8 的倍数
 */
public class ThreeDes {

	public static byte[] encryptMode(byte[] key, byte[] data) {
		return doFinal(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decryptMode(byte[] key, byte[] data) {
		return doFinal(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] doFinal(int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
