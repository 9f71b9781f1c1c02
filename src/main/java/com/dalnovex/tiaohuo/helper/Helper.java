package com.dalnovex.tiaohuo.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.view.BottomDialog;

import java.util.HashMap;
import java.util.Locale;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * Small UI helpers shared by the screens: toasts, fragment switching, dp conversion, sharing,
 * coordinate text and the clipboard.
 */
public class Helper {

	public static void showMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showMsg(Context context, int resId) {
		Toast.makeText(context, context.getResources().getText(resId), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Replaces the fragment in containerId with fragment under tag, optionally on the back stack.
	 * A fragment already in containerId stays as it is.
	 */
	public static void changeFragment(FragmentActivity activity, int containerId, Fragment fragment,
			String tag, boolean addToBackStack) {
		if (fragment.isAdded() && fragment.getId() == containerId) {
			// already shown there: support-v4 r7's replace would destroy it and add it again
			return;
		}
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.replace(containerId, fragment, tag);
		if (addToBackStack) {
			ft.addToBackStack(tag);
		}
		ft.commit();
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Latitude as text with 6 decimals and the hemisphere, e.g. "30.123456N".
	 */
	public static String formatLat(double lat) {
		return String.format(Locale.US, "%.6f%s", Math.abs(lat), lat < 0 ? "S" : "N");
	}

	/**
	 * Longitude as text with 6 decimals and the hemisphere, e.g. "120.123456E".
	 */
	public static String formatLng(double lng) {
		return String.format(Locale.US, "%.6f%s", Math.abs(lng), lng < 0 ? "W" : "E");
	}

	/**
	 * Copies text to the clipboard and says so.
	 */
	public static void clip(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("link", text));
		showMsg(context, "已复制到剪贴板");
	}

	/**
	 * Share sheet (layout_share with only its WeChat, Moments and Favourite rows) that shares the
	 * web page url with title, text and image through ShareSDK. The outcome is toasted.
	 */
	public static void showShare(final Context context, final String title, final String text,
			final String url, final String imageUrl) {
		ShareSDK.initSDK(context);
		final BottomDialog dialog = new BottomDialog(context, R.layout.layout_share,
				ScreenHelper.getScreenWidthPix(context), ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		int[] unused = {R.id.linear_preview, R.id.linear_edit, R.id.linear_del, R.id.linear_opt,
				R.id.linear_copy};
		for (int id : unused) {
			View v = dialog.findViewById(id);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				int id = v.getId();
				String platform;
				if (id == R.id.linear_wechat) {
					platform = "Wechat";
				} else if (id == R.id.linear_wechatmoments) {
					platform = "WechatMoments";
				} else if (id == R.id.linear_wechatfavorite) {
					platform = "WechatFavorite";
				} else {
					return;
				}
				share(context, platform, title, text, url, imageUrl);
			}
		};
		dialog.findViewById(R.id.linear_wechat).setOnClickListener(l);
		dialog.findViewById(R.id.linear_wechatmoments).setOnClickListener(l);
		dialog.findViewById(R.id.linear_wechatfavorite).setOnClickListener(l);
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(l);
	}

	private static void share(final Context context, String platform, String title, String text,
			String url, String imageUrl) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setText(text);
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitleUrl(url);
		sp.setUrl(url);
		sp.setImageUrl(imageUrl);
		Platform plat = ShareSDK.getPlatform(platform);
		final Handler main = new Handler(Looper.getMainLooper());
		plat.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform p, int action, HashMap<String, Object> res) {
				toast(main, context, "分享成功");
			}

			@Override
			public void onError(Platform p, int action, Throwable t) {
				String name = t == null ? "" : t.getClass().getSimpleName();
				if ("WechatClientNotExistException".equals(name)
						|| "WechatTimelineNotSupportedException".equals(name)) {
					toast(main, context, context.getString(R.string.wechat_client_inavailable));
				} else {
					toast(main, context, context.getString(R.string.share_failed));
				}
			}

			@Override
			public void onCancel(Platform p, int action) {
				toast(main, context, "分享已取消");
			}
		});
		plat.share(sp);
	}

	private static void toast(Handler main, final Context context, final String msg) {
		main.post(new Runnable() {
			@Override
			public void run() {
				showMsg(context, msg);
			}
		});
	}
}
