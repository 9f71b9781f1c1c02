/*
 * A callback interface through which media threads pass raw data, decoded bitmaps and indexed
 * status messages.
 */
package org.dalnovex.lib.media;

import android.graphics.Bitmap;

/**
 * 回调接口
 *
 */
public interface MediaDataCallback {
	public void onData(byte[] data,int len);
	public void onShow(Bitmap bmp);
	public void onMessage(int index,String message);
}
