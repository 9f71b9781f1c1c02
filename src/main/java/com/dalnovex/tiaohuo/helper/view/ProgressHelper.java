package com.dalnovex.tiaohuo.helper.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Process-wide singleton holding at most one progress dialog; a new show replaces the previous
 * one.
 */
public class ProgressHelper {
	private static ProgressHelper sInstance = null;
	private ProgressDialog mDialog = null;

	public static ProgressHelper getInstance() {
		if (sInstance == null) {
			synchronized (ProgressHelper.class) {
				if (sInstance == null) {
					sInstance = new ProgressHelper();
				}
			}
		}
		return sInstance;
	}

	private ProgressHelper() {

	}

	public void show(Context context, boolean cancelable) {
		show(context, "加载中，请稍候...", cancelable);
	}

	public void show(Context context, String message, boolean cancelable) {
		cancel();
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(message);
		mDialog.setCancelable(cancelable);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}

	public void cancel() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				try {
					mDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// the window of a finished activity is already gone
				}
			}
			mDialog = null;
		}
	}
}
