package com.dalnovex.tiaohuo.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pictures shipped in the app's assets.
 */
public class ImageUtil {

	/**
	 * Decodes the asset at path (e.g. "resource/start/1.png"); null when it is missing or not a
	 * picture.
	 */
	public static Bitmap getImageFromAssetsFile(Context context, String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		InputStream in = null;
		try {
			in = context.getAssets().open(path);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
