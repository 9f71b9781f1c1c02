/*
 * Dialog themed with R.style.Dialog whose window sits at the bottom of the screen with a given
 * size, shown with the layout resource passed in. A touch outside the window dismisses it.
 */
package com.dalnovex.tiaohuo.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.bravetec.lib.R;

/**
 * 底部弹窗
 */
public class BottomDialog extends Dialog {

	/**
	 * Used by the two-argument constructor; LayoutParams sizes are in pixels, so these do not
	 * scale with screen density.
	 */
	private static int default_width = 160; //默认宽度
	private static int default_height = 120;//默认高度

	public BottomDialog(Context context, int layout) {
		this(context, layout, default_width, default_height);
	}

	public BottomDialog(Context context, int layout, int width, int height) {
		super(context, R.style.Dialog);

		setContentView(layout);

		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		params.height = height;
		params.gravity = Gravity.BOTTOM;// 此处可以设置dialog显示的位置
		window.setAttributes(params);
		setCanceledOnTouchOutside(true);
	}
}
