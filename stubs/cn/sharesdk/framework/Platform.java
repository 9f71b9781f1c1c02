/* Stand-in for ShareSDK (outside code, not served): a share platform. No network and no WeChat
 * SDK here: share() needs ShareSDK.initSDK and the WeChat app (com.tencent.mm) installed, else it
 * reports onError (WechatClientNotExistException when the app is missing). Otherwise it hands the
 * title, text and url to the WeChat app through an ACTION_SEND intent and reports onComplete.
 * Results reach the listener on the main looper. */
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.wechat.utils.WechatClientNotExistException;

public class Platform {

	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_GETTING_FRIEND_LIST = 2;
	public static final int ACTION_SENDING_DIRECT_MESSAGE = 5;
	public static final int ACTION_FOLLOWING_USER = 6;
	public static final int ACTION_TIMELINE = 7;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	public static final int SHARE_WEBPAGE = 4;

	private static final String WECHAT_PACKAGE = "com.tencent.mm";

	private final String name;
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(final ShareParams params) {
		Throwable error = null;
		Context context = ShareSDK.context;
		if (context == null) {
			error = new IllegalStateException("ShareSDK.initSDK was not called");
		} else {
			try {
				context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage(WECHAT_PACKAGE);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, params.title);
				intent.putExtra(Intent.EXTRA_TEXT, (params.text == null ? "" : params.text + "\n")
						+ (params.url == null ? "" : params.url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				error = new WechatClientNotExistException();
			} catch (RuntimeException e) {
				error = e;
			}
		}
		final Throwable t = error;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (t == null) {
					listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				} else {
					listener.onError(Platform.this, ACTION_SHARE, t);
				}
			}
		});
	}

	public static class ShareParams {

		String title;
		String text;
		String titleUrl;
		String url;
		String imageUrl;
		int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
	}
}
