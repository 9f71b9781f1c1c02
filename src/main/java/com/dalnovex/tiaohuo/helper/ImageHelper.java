package com.dalnovex.tiaohuo.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap file helpers.
 */
public class ImageHelper {

	/**
	 * Decodes the picture at path scaled to height x width. With crop the picture fills the
	 * whole box and the overflow is cut off around the centre; without crop it fits inside the
	 * box, keeping its aspect ratio. Null when the file cannot be decoded.
	 */
	public static Bitmap extractThumbNail(String path, int height, int width, boolean crop) {
		if (path == null || height <= 0 || width <= 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		double scaleW = options.outWidth * 1.0 / width;
		double scaleH = options.outHeight * 1.0 / height;
		double scale = crop ? Math.min(scaleW, scaleH) : Math.max(scaleW, scaleH);
		options.inSampleSize = scale < 1 ? 1 : (int) scale;
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null) {
			return null;
		}
		int newW;
		int newH;
		if (crop) {
			double f = Math.max(width * 1.0 / bm.getWidth(), height * 1.0 / bm.getHeight());
			newW = Math.max(width, (int) Math.round(bm.getWidth() * f));
			newH = Math.max(height, (int) Math.round(bm.getHeight() * f));
		} else {
			double f = Math.min(width * 1.0 / bm.getWidth(), height * 1.0 / bm.getHeight());
			newW = Math.max(1, (int) Math.round(bm.getWidth() * f));
			newH = Math.max(1, (int) Math.round(bm.getHeight() * f));
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bm, newW, newH, true);
		if (scaled != bm) {
			bm.recycle();
		}
		if (crop && (newW > width || newH > height)) {
			Bitmap cropped = Bitmap.createBitmap(scaled, (newW - width) / 2, (newH - height) / 2, width, height);
			if (cropped != scaled) {
				scaled.recycle();
			}
			return cropped;
		}
		return scaled;
	}

	/**
	 * Writes bm to path (parent folders are created), as JPEG (quality 100) when isJpg, else PNG.
	 * True when the file was written.
	 */
	public static boolean saveBitmap(String path, Bitmap bm, boolean isJpg) {
		if (path == null || bm == null) {
			return false;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			boolean ok = bm.compress(isJpg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
