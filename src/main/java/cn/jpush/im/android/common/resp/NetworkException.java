package cn.jpush.im.android.common.resp;

/**
 * The REST call got no answer (connection or I/O failure).
 */
public class NetworkException extends Exception {
	public NetworkException(Throwable cause) {
		super(cause);
	}
}
