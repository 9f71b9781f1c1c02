package com.dalnovex.tiaohuo.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * App folders for pictures: on external storage when it is mounted, else in internal storage.
 * Each folder is created when asked for.
 */
public class StorageHelper {

	private static File getRoot(Context context) {
		File root = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			root = context.getExternalFilesDir(null);
		}
		if (root == null) {
			root = context.getFilesDir();
		}
		return root;
	}

	private static File getDir(Context context, String name) {
		File dir = new File(getRoot(context), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Folder for downloaded and copied pictures. Ends with a separator, so a file name may be
	 * appended directly.
	 */
	public static String getImageDir(Context context) {
		return getDir(context, "image").getPath() + File.separator;
	}

	/**
	 * Folder for avatars and other cropped pictures (no trailing separator).
	 */
	public static String getAvatorDir(Context context) {
		return getDir(context, "avator").getPath();
	}
}
