/*
 * Static helpers that write debug log lines, gated by a single flag, and show short toasts from
 * either plain text or a string resource.
 */
package org.dalnovex.lib.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * @comments 应用工具类
 */
public class AppUtils {

	public static final String projectName = "org.dalnovex.lib";
	private static boolean LOG_SWITCH = true;
	
	/**
	 * @param msg 说明内容
	 */
	public static void write(String TAG, String msg) {
		// Messages are written at debug level only while LOG_SWITCH is true.
		if(LOG_SWITCH) {
			Log.d(TAG, msg);
		}
	}
	
	public static void write(String msg) {
		if(LOG_SWITCH) {
			Log.d(projectName, msg);
		}
	}
	
	/**
	 * 
	 * @param context 上下文
	 * @param content 瞬时提示内容
	 */
	public static void showMsg(Context context,String content){
		Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The resource text is turned into a plain String before the toast shows it.
	 */
	public static void showMsg(Context context,int textid) {
		Toast.makeText(context, context.getResources().getText(textid)
				.toString(), Toast.LENGTH_SHORT).show();
	}
}
