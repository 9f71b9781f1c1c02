package org.dalnovex.lib.http;

import java.net.URLEncoder;

/**
 * Client of the address (DSP) server: tells which video web server serves a shop's cameras.
 * The server's address is a setting: {@link #setServer(String)}, or else the system property
 * "dalnovex.dsp.server" ("host:port", an "http://" prefix is allowed). Unset: no lookup is made.
 * <p>
 * Call: GET http://&lt;server&gt;/GetWebAddress?username=&lt;username&gt;
 * Answer: {"webAddress":"host:port"} (the video web server, see VideoHttpClient).
 */
public class DspHttpClient extends HttpClientUtil {
	public static final String SERVER_PROPERTY = "dalnovex.dsp.server";
	private static DspHttpClient instance;
	private static String server;

	private DspHttpClient() {
	}

	public static synchronized DspHttpClient getInstance() {
		if (instance == null) {
			instance = new DspHttpClient();
		}
		return instance;
	}

	/**
	 * 设置地址服务器 host:port；null 时改用系统属性 dalnovex.dsp.server
	 */
	public static void setServer(String address) {
		server = address;
	}

	private static String getServer() {
		String s = server != null ? server : System.getProperty(SERVER_PROPERTY);
		return s == null ? "" : VideoHttpClient.stripScheme(s);
	}

	/**
	 * 获取用户摄像头所在的web服务器地址
	 * @param username
	 * @return JSON {"webAddress":"..."}，失败或未设置地址服务器时为""
	 */
	public String getAddress(String username) {
		String s = getServer();
		if (s.length() == 0 || username == null) {
			return "";
		}
		try {
			return get("http://" + s + "/GetWebAddress?username=" + URLEncoder.encode(username, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}
}
