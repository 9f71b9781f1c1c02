/* Stand-in for the JPush push service's second logger (outside code, not served): writes to android.util.Log. */
package cn.jpush.android.util;

import android.util.Log;

public class Logger2 {
	/** The no-argument forms are calls whose log text was stripped: they log nothing. */
	public static void log() {
	}

	public static void logError() {
	}

	public static void flush() {
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
