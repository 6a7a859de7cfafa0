/*
 * Null-tolerant readers for org.json objects; the number readers fall back to defValue when a key
 * is missing or not numeric.
 */
package com.cyrelio.sdk.utils;

import org.json.JSONObject;

public class CommonUtil {

	/**
	 * @return 键不存在时为 null
	 */
	public static String GetJsonStringValue(JSONObject json, String key) {
		// isNull is true for an absent key or a JSON null, so both give null.
		return json.isNull(key) ? null : json.optString(key);
	}

	public static int GetJsonIntValue(JSONObject json, String key, int defValue) {
		return json.optInt(key, defValue);
	}

	public static long GetJsonLongValue(JSONObject json, String key, long defValue) {
		return json.optLong(key, defValue);
	}
}
