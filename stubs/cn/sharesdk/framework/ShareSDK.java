/* Stand-in for ShareSDK (outside code, not served): holds the application context and hands out
 * the named platforms ("Wechat", "WechatMoments", "WechatFavorite"). */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	static Context context;

	public static void initSDK(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
