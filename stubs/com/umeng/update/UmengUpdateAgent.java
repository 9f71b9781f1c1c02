/* Stand-in for the Umeng update SDK (outside code, not served; its update service is gone). The
 * newest version on offer comes from settings (system properties): "umeng.update.version" (none
 * set: no update), "umeng.update.log" and "umeng.update.path" (download address). A check answers
 * on the main looper (callers set the listener right after forceUpdate): status 0 with the
 * response when that version differs from the installed versionName, else 1; 2 when only wifi is
 * allowed and the active network is not wifi. With auto popup on, an update also shows the
 * update dialog. */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static final int STATUS_UPDATE = 0;
	private static final int STATUS_NO_UPDATE = 1;
	private static final int STATUS_NO_WIFI = 2;

	private static UmengUpdateListener listener;
	private static boolean updateOnlyWifi = true;
	private static boolean updateAutoPopup = true;

	public static void update(Context context) {
		check(context);
	}

	public static void forceUpdate(Context context) {
		check(context);
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		updateAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	/** Offers to download the new version at response.path; nothing without an update. */
	public static void showUpdateDialog(final Context context, final UpdateResponse response) {
		if (response == null || !response.hasUpdate) {
			return;
		}
		new AlertDialog.Builder(context).setTitle(response.version).setMessage(response.updateLog)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.path))
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}).show();
	}

	private static void check(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UpdateResponse response = new UpdateResponse();
				int status = STATUS_NO_UPDATE;
				String version = System.getProperty("umeng.update.version", "");
				if (updateOnlyWifi && !onWifi(context)) {
					status = STATUS_NO_WIFI;
				} else if (!version.isEmpty() && !version.equals(installedVersion(context))) {
					status = STATUS_UPDATE;
					response.hasUpdate = true;
					response.version = version;
					response.updateLog = System.getProperty("umeng.update.log", "");
					response.path = System.getProperty("umeng.update.path", "");
				}
				if (listener != null) {
					listener.onUpdateReturned(status, response);
				}
				if (status == STATUS_UPDATE && updateAutoPopup) {
					showUpdateDialog(context, response);
				}
			}
		});
	}

	private static String installedVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private static boolean onWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
