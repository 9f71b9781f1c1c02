/*
 * Shows a two-button confirmation dialog with a message, sized to four fifths of the screen width,
 * through one shared instance. Each alert call first dismisses the dialog the instance is still
 * tracking. It then builds and shows a new one and wires the caller's listeners to its cancel and
 * confirm buttons. cancel() closes the dialog from outside.
 */
package com.dalnovex.tiaohuo.helper.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.helper.ScreenHelper;
import com.dalnovex.tiaohuo.view.CustomDialog;

public class AlertHelper {
	private static AlertHelper sInstance = null;
	/**
	 * The dialog last opened by alert(); cancel() sets it back to null after dismissing it.
	 */
	private CustomDialog mDialog = null;

	public static AlertHelper getInstance() {
		if (sInstance == null) {
			synchronized (AlertHelper.class) {
				if (sInstance == null) {
					sInstance = new AlertHelper();
				}
			}
		}
		return sInstance;
	}

	private AlertHelper() {

	}

	/**
	 * 弹出选择框
	 *
	 * @param context
	 * @param message
	 * @param cancelStr
	 * @param sureStr
	 * @param cancel
	 * @param sure
	 */
	public void alert(Context context, String message, String cancelStr, String sureStr, View.OnClickListener cancel,
					  View.OnClickListener sure) {
		cancel();
		// Width is screen width times 4, then divided by 5 in integer math, so 1080 px gives 4320
		// / 5 = 864 px; height wraps the content.
		mDialog = new CustomDialog(context, R.layout.dialog_alert,
				ScreenHelper.getScreenWidthPix(context) * 4 / 5,
				LayoutParams.WRAP_CONTENT);
		// Outside taps do not close it, so closing on a button press is left to the passed
		// listeners, for example by calling cancel().
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		TextView txvMessage = (TextView) mDialog.findViewById(R.id.txv_message);
		TextView txvCancel = (TextView) mDialog.findViewById(R.id.txv_cancel);
		txvCancel.setText(cancelStr);
		txvCancel.setOnClickListener(cancel);
		TextView txvSure = (TextView) mDialog.findViewById(R.id.txv_sure);
		txvSure.setText(sureStr);
		txvSure.setOnClickListener(sure);
		txvMessage.setText(message);
	}

	/**
	 * 弹出选择框
	 *
	 * @param context
	 * @param message
	 * @param cancel
	 * @param sure
	 */
	public void alert(Context context, String message, View.OnClickListener cancel,
					  View.OnClickListener sure) {
		// Unlike the overload above, this form does not set the button labels, so the layout's own
		// texts stay.
		cancel();
		mDialog = new CustomDialog(context, R.layout.dialog_alert,
				ScreenHelper.getScreenWidthPix(context) * 4 / 5,
				LayoutParams.WRAP_CONTENT);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		TextView txvMessage = (TextView) mDialog.findViewById(R.id.txv_message);
		TextView txvCancel = (TextView) mDialog.findViewById(R.id.txv_cancel);
		txvCancel.setOnClickListener(cancel);
		TextView txvSure = (TextView) mDialog.findViewById(R.id.txv_sure);
		txvSure.setOnClickListener(sure);
		txvMessage.setText(message);
	}

	/**
	 * 取消
	 */
	public void cancel() {
		// A dialog that is no longer showing is left alone and its reference kept; the next
		// alert() overwrites the reference anyway.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

}
