package com.dalnovex.tiaohuo.ui.chat.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files scaled down near a wanted size, to keep avatars small in memory.
 */
public class BitmapLoader {

	/**
	 * Decodes the file with the largest power-of-two sample size that keeps both sides at least
	 * width × height. Returns null when the file cannot be decoded.
	 */
	public static Bitmap getBitmapFromFile(String path, int width, int height) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		if (width > 0 && height > 0) {
			while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
