/*
 * Reads the screen's width and height in pixels from the display metrics of the context's
 * resources.
 */
package com.dalnovex.tiaohuo.helper;

import android.content.Context;

/**
 * Screen size in pixels.
 */
public class ScreenHelper {

	public static int getScreenWidthPix(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeightPix(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
