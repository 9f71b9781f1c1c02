/* Stand-in for the JPush push service's logger (outside code, not served): writes to android.util.Log. */
package cn.jpush.android.util;

import android.util.Log;

public class Logger {
	/** The no-argument forms are calls whose log text was stripped: they log nothing. */
	public static void ii() {
	}

	public static void ee() {
	}

	public static void logException() {
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
