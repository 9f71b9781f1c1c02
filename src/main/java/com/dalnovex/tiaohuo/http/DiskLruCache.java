package com.dalnovex.tiaohuo.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmaps kept as PNG files in one directory, at most maxBytes in all. A file's last-modified
 * time marks its last use; when the directory grows past the limit, the least recently used files
 * are deleted. Each key (a url, or a url plus size) is stored under the MD5 of the key.
 */
public class DiskLruCache {
	private static final String PREFIX = "cache_";

	private final File dir;
	private final long maxBytes;
	private long size;

	private DiskLruCache(File dir, long maxBytes) {
		this.dir = dir;
		this.maxBytes = maxBytes;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().startsWith(PREFIX)) {
					size += f.length();
				}
			}
		}
	}

	/**
	 * uniqueName under the external cache directory when external storage is mounted, else under
	 * the internal cache directory.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = context.getExternalCacheDir();
		}
		if (base == null) {
			base = context.getCacheDir();
		}
		return new File(base, uniqueName);
	}

	/**
	 * Opens the cache in cacheDir, making the directory when missing. When it cannot be written,
	 * the cache falls back to the internal cache directory.
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxBytes) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		if (!cacheDir.isDirectory() || !cacheDir.canWrite()) {
			cacheDir = new File(context.getCacheDir(), cacheDir.getName());
			cacheDir.mkdirs();
		}
		return new DiskLruCache(cacheDir, maxBytes);
	}

	/**
	 * The file of key, or null when the cache holds none.
	 */
	public File getCacheFile(String key) {
		File f = fileOf(key);
		return f.exists() ? f : null;
	}

	/**
	 * The bitmap of key, or null when missing or unreadable.
	 */
	public Bitmap get(String key) {
		if (key == null) {
			return null;
		}
		File f = fileOf(key);
		if (!f.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
		if (bitmap != null) {
			f.setLastModified(System.currentTimeMillis());
		}
		return bitmap;
	}

	/**
	 * Stores bitmap under key, then trims the cache to its limit.
	 */
	public synchronized void put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		File f = fileOf(key);
		long old = f.exists() ? f.length() : 0;
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		size += f.length() - old;
		trim();
	}

	private void trim() {
		while (size > maxBytes) {
			File[] files = dir.listFiles();
			File oldest = null;
			if (files != null) {
				for (File f : files) {
					if (f.getName().startsWith(PREFIX)
							&& (oldest == null || f.lastModified() < oldest.lastModified())) {
						oldest = f;
					}
				}
			}
			if (oldest == null) {
				size = 0;
				return;
			}
			long len = oldest.length();
			if (oldest.delete()) {
				size -= len;
			} else {
				return;
			}
		}
	}

	private File fileOf(String key) {
		return new File(dir, PREFIX + MD5.Md5(key));
	}
}
