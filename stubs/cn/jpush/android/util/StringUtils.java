/* Stand-in for the JPush push service's string helpers (outside code, not served). */
package cn.jpush.android.util;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
