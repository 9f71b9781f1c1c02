/*
 * Shows a given layout in a dialog of the library's Dialog style, then reads the window's
 * attributes, sets the given width, height and centre gravity, and writes them back.
 */
package com.dalnovex.tiaohuo.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.bravetec.lib.R;

/**
 * 居中弹窗:给定布局和宽高
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int layout, int width, int height) {
		super(context, R.style.Dialog);

		setContentView(layout);

		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		params.height = height;
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}
}
