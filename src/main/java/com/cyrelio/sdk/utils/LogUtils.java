/*
 * Logging switch for the SDK: a static debug flag, on by default, gates every i, w, e and d call,
 * and the overloads that take a count first cut the message to that many characters before passing
 * it on.
 */
package com.cyrelio.sdk.utils;

import android.util.Log;

/**
 * SDK 日志，调试开启时输出到 android.util.Log。带 int 参数的方法最多输出该数目的字符。
 */
public class LogUtils {

	private static final String TAG = "CyrelioSDK";

	private static boolean debug = true;

	public static void init() {
		Log.i(TAG, "log " + (debug ? "on" : "off"));
	}

	public static void setDebug(boolean enable) {
		debug = enable;
	}

	/**
	 * Returns null or short text unchanged, while "abcdef" with most 3 gives "abc". A negative
	 * most makes substring throw.
	 */
	private static String most(String msg, int most) {
		return msg != null && msg.length() > most ? msg.substring(0, most) : msg;
	}

	public static void i(String msg) {
		if (debug) {
			Log.i(TAG, String.valueOf(msg));
		}
	}

	public static void i(String msg, int most) {
		i(most(msg, most));
	}

	public static void w(String msg) {
		if (debug) {
			Log.w(TAG, String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String msg, int most) {
		e(TAG, most(msg, most));
	}

	public static void e(String tag, String msg) {
		if (debug) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void d(String msg) {
		if (debug) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg, int most) {
		if (debug) {
			Log.d(tag, String.valueOf(most(msg, most)));
		}
	}
}
