/* Stand-in for the JPush push SDK (outside code, not served): no push server is reached; it keeps
 * the started/stopped state and the alias so the app's calls run, and reports success. */
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class JPushInterface {
	private static final String TAG = "JPushInterface";
	private static volatile boolean started;
	private static volatile boolean debug;
	private static volatile String alias;

	public static void setDebugMode(boolean enable) {
		debug = enable;
	}

	public static void init(Context context) {
		started = true;
		if (debug) {
			Log.d(TAG, "push service started");
		}
	}

	public static boolean isPushStopped(Context context) {
		return !started;
	}

	public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
		alias = newAlias;
		if (callback != null) {
			callback.gotResult(0, newAlias, null);
		}
	}

	public static String getAlias() {
		return alias;
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
