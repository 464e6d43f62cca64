/*
 * Writes debug log lines under the fixed tag "charge" or a given tag. String.valueOf prints a null
 * message as "null".
 */
package valsalor.com.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "charge";

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
