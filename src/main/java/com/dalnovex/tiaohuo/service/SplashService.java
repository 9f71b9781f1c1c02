package com.dalnovex.tiaohuo.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;

import com.dalnovex.tiaohuo.SplashCache;
import com.dalnovex.tiaohuo.helper.Logger;
import com.dalnovex.tiaohuo.helper.StorageHelper;
import com.dalnovex.tiaohuo.model.Resource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the splash picture for the next start. Its address is the setting "splash" of the
 * app's resource pack (Resource.res). A new address is downloaded into the image folder; when
 * the file decodes as a picture, SplashCache keeps its path and address (WelcomeActivity shows
 * it next time) and the former file is deleted. Nothing is fetched when the address is unset or
 * its picture is already kept.
 */
public class SplashService extends Service {

	private static final int TIMEOUT = 15 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String url = Resource.res == null ? null : Resource.res.get("splash");
		if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		String kept = SplashCache.get();
		if (url.equals(SplashCache.getUrl()) && !TextUtils.isEmpty(kept) && new File(kept).exists()) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					fetch(url);
				} finally {
					stopSelf(startId);
				}
			}
		}, "splash").start();
		return START_NOT_STICKY;
	}

	private void fetch(String url) {
		File file = new File(StorageHelper.getImageDir(this) + "splash_" + System.currentTimeMillis() + ".jpg");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.d("splash download failed: HTTP " + conn.getResponseCode());
				return;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				Logger.d("splash download is not a picture: " + url);
				file.delete();
				return;
			}
			String old = SplashCache.get();
			SplashCache.save(file.getPath());
			SplashCache.saveUrl(url);
			if (!TextUtils.isEmpty(old) && !old.equals(file.getPath())) {
				new File(old).delete();
			}
		} catch (Exception e) {
			Logger.d("splash download failed: " + e);
			file.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
