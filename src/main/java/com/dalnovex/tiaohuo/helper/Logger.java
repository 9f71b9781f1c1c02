package com.dalnovex.tiaohuo.helper;

import android.util.Log;

/**
 * Debug log of the app, under one tag.
 */
public class Logger {

	private static final String TAG = "tiaohuo";
	private static boolean LOG_SWITCH = true;

	public static void d(String msg) {
		if (LOG_SWITCH) {
			Log.d(TAG, String.valueOf(msg));
		}
	}
}
