/*
 * Wraps android.util.Base64; encoding uses NO_WRAP for one-line output, and decoding uses DEFAULT
 * flags.
 */
package com.cyrelio.sdk.utils;

/**
 * Base64 编解码（标准字母表，不换行）
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * @throws IllegalArgumentException 文本不是合法的 Base64
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
