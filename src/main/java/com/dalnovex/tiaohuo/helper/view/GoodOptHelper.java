/*
 * Opens a full-width bottom sheet of actions for a good, whose option rows all report to one click
 * listener supplied by the caller. The row ids name sharing to three targets, preview, edit,
 * delete, a shelf toggle and copy. One shared instance tracks the open sheet: show() dismisses the
 * previous sheet first, and cancel() closes it, called either from the sheet's cancel button or by
 * the caller. The type argument picks the label of the shelf-toggle row.
 */
package com.dalnovex.tiaohuo.helper.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.helper.ScreenHelper;
import com.dalnovex.tiaohuo.view.BottomDialog;

public class GoodOptHelper {
	private static GoodOptHelper sInstance = null;
	private BottomDialog mDialog = null;

	public static GoodOptHelper getInstance() {
		if (sInstance == null) {
			synchronized (GoodOptHelper.class) {
				if (sInstance == null) {
					sInstance = new GoodOptHelper();
				}
			}
		}
		return sInstance;
	}

	private GoodOptHelper() {

	}


	/**
	 * 弹出选择框
	 *
	 * @param context
	 */
	public void show(Context context, View.OnClickListener l, int type) {
		cancel();
		mDialog = new BottomDialog(context, R.layout.layout_share, ScreenHelper.getScreenWidthPix(context),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Unlike the alert dialog, a tap outside closes this sheet.
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();

		LinearLayout linearWechat = (LinearLayout) mDialog.findViewById(R.id.linear_wechat);
		LinearLayout linearWechatMoments = (LinearLayout) mDialog.findViewById(R.id.linear_wechatmoments);
		LinearLayout linearWechatFavorite = (LinearLayout) mDialog.findViewById(R.id.linear_wechatfavorite);
		LinearLayout linearPreview = (LinearLayout) mDialog.findViewById(R.id.linear_preview);
		LinearLayout linearEdit = (LinearLayout) mDialog.findViewById(R.id.linear_edit);
		LinearLayout linearDel = (LinearLayout) mDialog.findViewById(R.id.linear_del);
		LinearLayout linearOpt = (LinearLayout) mDialog.findViewById(R.id.linear_opt);
		LinearLayout linearCopy = (LinearLayout) mDialog.findViewById(R.id.linear_copy);
		Button btnCancel = (Button) mDialog.findViewById(R.id.btn_cancel);
		// The cancel button only closes the sheet and does not reach the caller's listener.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		TextView txvOpt = (TextView) mDialog.findViewById(R.id.txv_opt);
		// Type 1 labels the row "take off shelf" (商品下架) and type 2 "put on shelf" (商品上架); any
		// other value leaves the layout's own text.
		if (type == 1) {
			txvOpt.setText("商品下架");
		} else if (type == 2) {
			txvOpt.setText("商品上架");
		}
		// Every row gets the same listener, so it has to tell the actions apart by the clicked
		// view's id; no row closes the sheet by itself.
		linearWechat.setOnClickListener(l);
		linearWechatMoments.setOnClickListener(l);
		linearWechatFavorite.setOnClickListener(l);
		linearPreview.setOnClickListener(l);
		linearEdit.setOnClickListener(l);
		linearDel.setOnClickListener(l);
		linearOpt.setOnClickListener(l);
		linearCopy.setOnClickListener(l);
	}

	/**
	 * 取消
	 */
	public void cancel() {
		// Only a sheet that is showing is dismissed and cleared.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

}
