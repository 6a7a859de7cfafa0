/*
 * Byte helpers for logging and conversion: spaced uppercase hex, compact lowercase hex, and
 * charset encoding that returns null instead of throwing.
 */
package com.cyrelio.sdk.utils;

import java.io.UnsupportedEncodingException;

public class ByteUtils {

	/**
	 * 以空格分隔的十六进制文本，null 时为 "null"
	 */
	public static String formatData(byte[] data) {
		return formatData(data, Integer.MAX_VALUE);
	}

	/**
	 * 最多格式化前 most 个字节
	 */
	public static String formatData(byte[] data, int most) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		// {0x0A, 0xFF} gives 0A FF, or 0A with most 1; trim drops the last space.
		for (int i = 0; i < data.length && i < most; i++) {
			sb.append(String.format("%02X ", data[i]));
		}
		return sb.toString().trim();
	}

	public static byte[] getBytes(String str, String charset) {
		try {
			return str.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String byteToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		// Lowercase with no separators, so {0x0A, 0xFF} gives 0aff; unlike formatData, a null
		// array throws.
		for (byte b : data) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
