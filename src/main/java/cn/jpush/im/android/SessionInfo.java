package cn.jpush.im.android;

/**
 * State of the current IM session (in memory): the logged-in user, the session key of the IM
 * connection, the push-login times, and the media upload provider when the server named one.
 */
public class SessionInfo {
	private static volatile long userId;
	private static volatile String userName;
	private static volatile String password;
	private static volatile int sessionKey;
	private static volatile long pushLoginLocalTime;
	private static volatile long pushLoginServerTime;
	private static volatile String uploadProvider;
	private static volatile String qiniuImageToken;

	public static long getUserId() {
		return userId;
	}

	public static void setUserId(long id) {
		userId = id;
	}

	public static String getUserName() {
		return userName;
	}

	public static void setUserName(String name) {
		userName = name;
	}

	public static String getPassword() {
		return password;
	}

	public static void setPassword(String pwd) {
		password = pwd;
	}

	public static int getSessionKey() {
		return sessionKey;
	}

	public static void setSessionKey(int key) {
		sessionKey = key;
	}

	/** Text form; empty or not a number clears the key. */
	public static void setSessionKey(String key) {
		try {
			sessionKey = (key == null || key.length() == 0) ? 0 : Integer.parseInt(key.trim());
		} catch (NumberFormatException e) {
			sessionKey = 0;
		}
	}

	public static void setPushLoginLocalTime(long time) {
		pushLoginLocalTime = time;
	}

	public static void setPushLoginServerTime(long time) {
		pushLoginServerTime = time;
	}

	/** "qiniu", "upyun" or null (then the token request decides). */
	public static String getUploadProvider() {
		return uploadProvider;
	}

	public static String getQiniuImageToken() {
		return qiniuImageToken;
	}

}
