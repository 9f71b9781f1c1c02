package com.dalnovex.tiaohuo.ui.chat.tools;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache (an eighth of the heap), keyed by e.g. a conversation target id.
 */
public class NativeImageLoader {
	private static NativeImageLoader instance;
	private LruCache<String, Bitmap> mMemoryCache;

	private NativeImageLoader() {
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public static synchronized NativeImageLoader getInstance() {
		if (instance == null) {
			instance = new NativeImageLoader();
		}
		return instance;
	}

	/**
	 * Puts the bitmap under the key, replacing any earlier one. A null key or bitmap is ignored.
	 */
	public void updateBitmapFromCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		if (key == null) {
			return null;
		}
		return mMemoryCache.get(key);
	}
}
