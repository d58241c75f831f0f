package com.vallanor.impay.utils;

import android.util.Log;

/**
 * The app's log: every line goes to logcat under the tag "impay" unless a tag is given.
 */
public class LogUtil {
	private static final String TAG = "impay";

	public static void printInfo(String msg) {
		// String.valueOf turns a null message into the text "null" instead of handing null to Log.
		Log.i(TAG, String.valueOf(msg));
	}

	public static void printInfo(String tag, String msg) {
		// The same holds for a null tag.
		Log.i(String.valueOf(tag), String.valueOf(msg));
	}

	public static void printError(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void printError(String tag, String msg) {
		Log.e(String.valueOf(tag), String.valueOf(msg));
	}

	/**
	 * info and error behave exactly like printInfo and printError with the default tag.
	 */
	public static void info(String msg) {
		printInfo(msg);
	}

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void verbose(String msg) {
		Log.v(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		printError(msg);
	}
}
