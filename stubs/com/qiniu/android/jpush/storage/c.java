/* Stand-in for the Qiniu Android SDK as shaded into the JMessage SDK (outside code, not served):
 * UploadManager. a(file, key, token, handler, options) uploads on its own thread with an HTTP PUT
 * of the file to <base>/<key>, header "Authorization: UpToken <token>", where <base> is a
 * setting: system property "qiniu.upload.url" (default http://127.0.0.1:7702/media) or the
 * static field. The handler gets the status and the JSON answer (if any). */
package com.qiniu.android.jpush.storage;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class c {
	public static volatile String uploadUrl = System.getProperty("qiniu.upload.url", "http://127.0.0.1:7702/media");

	public void a(final File file, final String key, final String token, final g handler, final h options) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				com.qiniu.android.jpush.http.g info;
				JSONObject response = null;
				if (token == null || token.length() == 0) {
					info = new com.qiniu.android.jpush.http.g(401, null, "no token");
				} else {
					HttpURLConnection conn = null;
					try {
						conn = (HttpURLConnection) new URL(uploadUrl + "/" + key).openConnection();
						conn.setRequestMethod("PUT");
						conn.setDoOutput(true);
						conn.setRequestProperty("Authorization", "UpToken " + token);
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
							if (options != null && options.progress != null && total > 0) {
								options.progress.onProgressUpdate(sent / (double) total);
							}
						}
						in.close();
						out.close();
						int status = conn.getResponseCode();
						InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
						String text = body == null ? "" : read(body);
						try {
							response = text.length() == 0 ? null : new JSONObject(text);
						} catch (Exception e) {
							response = null;
						}
						String error = status >= 200 && status < 300 ? null : (response != null ? response.optString("error", text) : text);
						info = new com.qiniu.android.jpush.http.g(status, conn.getHeaderField("X-Reqid"), error);
					} catch (IOException e) {
						info = new com.qiniu.android.jpush.http.g(-1, null, String.valueOf(e));
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
				handler.a(info, response);
			}
		}, "qiniu-upload");
		t.start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toString("UTF-8");
	}
}
