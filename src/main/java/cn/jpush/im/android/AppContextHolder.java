package cn.jpush.im.android;

import android.content.Context;

/**
 * The application Context, set by JMessageClient.init.
 */
public class AppContextHolder {
	public static volatile Context appContext;
}
