package org.dalnovex.lib.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.dalnovex.lib.util.AppUtils;

/**
 * Base of the library's HTTP clients: a blocking GET that returns the body as UTF-8 text.
 * Any failure (I/O error or a status other than 200) returns "", never null.
 */
public class HttpClientUtil {
	protected static final int TIMEOUT = 10000;

	protected HttpClientUtil() {
	}

	/**
	 * @param url 完整地址
	 * @return 服务器返回的内容，失败时为""
	 */
	public String get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				AppUtils.write("http", "GET " + url + " -> " + code);
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			AppUtils.write("http", "GET " + url + " failed: " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
