package cn.jpush.im.android;

import android.content.Context;

/**
 * The application Context, set by JMessageClient.init. Older code reads it as "context", newer as
 * "appContext"; init sets both to the same object.
 */
public class AppContextHolder {
	public static volatile Context appContext;
	public static volatile Context context;
}
