package cn.jpush.im.android.common.resp;

/**
 * The server answered with a status outside 2xx; the response is kept.
 */
public class ServerException extends Exception {
	private final ResponseWrapper response;

	public ServerException(ResponseWrapper response) {
		super("server returned " + response.code);
		this.response = response;
	}

	public ResponseWrapper getResponse() {
		return response;
	}
}
