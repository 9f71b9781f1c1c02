package com.dalnovex.tiaohuo.http;

import android.webkit.CookieManager;

import com.dalnovex.tiaohuo.Configs;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The app's HTTP client. Every client it hands out shares one connection pool and one cookie
 * store, so all requests run in the same server session; WebFragment copies the WebView's cookies
 * into cookieStore and saveCookie copies the session back to the WebView.
 */
public class HttpClientUtil {

	/** Seconds to connect and to wait for data, unless the caller gives its own. */
	private static final int TIMEOUT = 20;

	/** The session cookies; never null. Cleared on logout and at start. */
	public static CookieStore cookieStore = new BasicCookieStore();

	private static ClientConnectionManager connManager;

	/**
	 * A client with the shared pool and cookie store. Each call gives a client with its own
	 * parameters, so a caller may change its timeouts without touching other requests.
	 */
	public static DefaultHttpClient getHttpClient() {
		return getHttpClient(TIMEOUT);
	}

	public static synchronized DefaultHttpClient getHttpClient(int timeoutSec) {
		if (connManager == null) {
			PoolingClientConnectionManager pool = new PoolingClientConnectionManager(
					SchemeRegistryFactory.createDefault());
			pool.setDefaultMaxPerRoute(10);
			pool.setMaxTotal(30);
			connManager = pool;
		}
		DefaultHttpClient client = new DefaultHttpClient(connManager);
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutSec * 1000);
		HttpConnectionParams.setSoTimeout(params, timeoutSec * 1000);
		client.setCookieStore(cookieStore);
		return client;
	}

	/**
	 * GETs url and returns the body, or "" on a failure or a status other than 2xx. Characters
	 * not allowed in a URL (spaces, Chinese text) are percent-encoded as UTF-8 first.
	 */
	public static String get(String url) {
		try {
			return execute(new HttpGet(escape(url)));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * POSTs params as a UTF-8 form and returns the body, or "" on a failure or a status other
	 * than 2xx.
	 */
	public static String post(String url, List<NameValuePair> params) {
		try {
			HttpPost post = new HttpPost(escape(url));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			return execute(post);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	private static String execute(HttpUriRequest request) {
		try {
			HttpResponse response = getHttpClient().execute(request);
			int code = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			return code >= 200 && code < 300 ? body : "";
		} catch (Exception e) {
			e.printStackTrace();
			request.abort();
			return "";
		}
	}

	/**
	 * Percent-encodes, as UTF-8, each character that may not stand in a URL. Existing %xx
	 * escapes and the URL's own delimiters are kept.
	 */
	private static String escape(String url) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
				sb.append(c);
			} else {
				int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
				for (byte b : url.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
				i = end - 1;
			}
		}
		return sb.toString();
	}

	/**
	 * Copies the session cookies (after login or the location update) to the WebView's cookie
	 * manager, for the cookie domain Configs.domain, so the web pages share the session.
	 */
	public static void saveCookie() {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		for (Cookie cookie : cookieStore.getCookies()) {
			String value = cookie.getName() + "=" + cookie.getValue() + "; domain=" + Configs.domain
					+ "; path=/";
			cookieManager.setCookie(Configs.host, value);
			cookieManager.setCookie(Configs.uic, value);
		}
		cookieManager.flush();
	}

	/**
	 * Closes the pooled connections; the next request opens new ones. The cookies stay until
	 * cookieStore is cleared.
	 */
	public static synchronized void release() {
		if (connManager != null) {
			connManager.shutdown();
			connManager = null;
		}
	}
}
