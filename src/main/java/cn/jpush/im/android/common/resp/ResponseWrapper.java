/*
 * The result of one REST call as the raw HTTP status and body; isOk accepts only statuses 200 to
 * 299.
 */
package cn.jpush.im.android.common.resp;

/**
 * HTTP status and body of a REST call.
 */
public class ResponseWrapper {
	public int code;
	public String content;

	public ResponseWrapper(int code, String content) {
		this.code = code;
		this.content = content;
	}

	public boolean isOk() {
		return code >= 200 && code < 300;
	}

	@Override
	public String toString() {
		return "ResponseWrapper{code=" + code + ", content=" + content + "}";
	}
}
