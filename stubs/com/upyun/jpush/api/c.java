/* Stand-in for the UpYun SDK as shaded into the JMessage SDK (outside code, not served):
 * uploader. a(policy, signature, type, path, progress, done) uploads on its own thread with an
 * HTTP PUT of the file to <base><save-key>, where save-key comes from the policy (Base64 JSON,
 * field "save-key") and <base> is a setting: system property "upyun.upload.url" (default
 * http://127.0.0.1:7702/media) or the static field. Policy and signature go along as headers
 * X-Upyun-Policy and X-Upyun-Signature. */
package com.upyun.jpush.api;

import android.util.Base64;

import cn.jpush.im.android.api.enums.ContentType;
import com.upyun.jpush.api.listener.a;
import com.upyun.jpush.api.listener.b;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class c {
	public static volatile String uploadUrl = System.getProperty("upyun.upload.url", "http://127.0.0.1:7702/media");

	public void a(final String policy, final String signature, ContentType type, final String path, final b progress, final a done)
			throws Exception {
		String saveKey = new JSONObject(new String(Base64.decode(policy, Base64.DEFAULT), "UTF-8")).getString("save-key");
		final String target = uploadUrl + (saveKey.startsWith("/") ? saveKey : "/" + saveKey);
		final File file = new File(path);
		if (!file.isFile()) {
			throw new IOException("no file " + path);
		}
		new Thread(new Runnable() {
			public void run() {
				int status = -1;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(target).openConnection();
					conn.setRequestMethod("PUT");
					conn.setDoOutput(true);
					conn.setRequestProperty("X-Upyun-Policy", policy);
					conn.setRequestProperty("X-Upyun-Signature", signature);
					conn.setRequestProperty("Content-Type", "application/octet-stream");
					long total = file.length();
					conn.setFixedLengthStreamingMode(total);
					OutputStream out = conn.getOutputStream();
					InputStream in = new FileInputStream(file);
					byte[] buf = new byte[8192];
					long sent = 0;
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						sent += n;
						if (progress != null) {
							progress.a(sent, total);
						}
					}
					in.close();
					out.close();
					status = conn.getResponseCode();
				} catch (IOException e) {
					status = -1;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				done.a(status >= 200 && status < 300, status);
			}
		}, "upyun-upload").start();
	}
}
