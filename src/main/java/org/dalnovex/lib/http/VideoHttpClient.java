package org.dalnovex.lib.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Client of the video web server whose address DspHttpClient returns (setAddr, "host:port").
 * <ul>
 * <li>Camera list: GET http://&lt;addr&gt;/GetCamerasByUsername?username=&lt;u&gt; ->
 * {"child":[{"cameraId":"c1","cameraName":"Door","status":"1"}]} (status 0 = not activated)</li>
 * <li>PTZ: GET http://&lt;addr&gt;/PtzControl?sxtid=&lt;cameraId&gt;&amp;type=&lt;7 move|4 zoom&gt;&amp;action=&lt;PtzUtil code&gt;&amp;speed=&lt;n&gt;
 * -> any body (ignored by callers)</li>
 * <li>Stream server of a camera: GET http://&lt;addr&gt;/GetVideoAddressHandler?sxtid=&lt;cameraId&gt;
 * (CCHttpClient, used by RecvThread)</li>
 * </ul>
 */
public class VideoHttpClient extends HttpClientUtil {
	private static VideoHttpClient instance;
	private volatile String addr = "";

	private VideoHttpClient() {
	}

	public static synchronized VideoHttpClient getInstance() {
		if (instance == null) {
			instance = new VideoHttpClient();
		}
		return instance;
	}

	/**
	 * 设置web服务器地址 host:port
	 */
	public void setAddr(String webAddr) {
		addr = webAddr == null ? "" : stripScheme(webAddr);
	}

	/**
	 * @return web服务器地址 host:port（不带http://）
	 */
	public String getAddr() {
		return addr;
	}

	/**
	 * 获取用户的摄像头列表
	 * @return JSON {"child":[...]}，失败时为""
	 */
	public String getCamerasByUsername(String username) {
		if (addr.length() == 0 || username == null) {
			return "";
		}
		return get("http://" + addr + "/GetCamerasByUsername?username=" + encode(username));
	}

	/**
	 * 云台控制
	 * @param type 7:方向；4:变倍
	 * @param action PtzUtil 中的动作
	 * @return 服务器返回的内容
	 */
	public String ptzControl(String cameraId, int type, int action, int speed) {
		if (addr.length() == 0 || cameraId == null) {
			return "";
		}
		return get("http://" + addr + "/PtzControl?sxtid=" + encode(cameraId) + "&type=" + type
				+ "&action=" + action + "&speed=" + speed);
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/** "http://host:port/" -> "host:port" */
	static String stripScheme(String a) {
		a = a.trim();
		if (a.startsWith("http://")) {
			a = a.substring(7);
		} else if (a.startsWith("https://")) {
			a = a.substring(8);
		}
		while (a.endsWith("/")) {
			a = a.substring(0, a.length() - 1);
		}
		return a;
	}
}
