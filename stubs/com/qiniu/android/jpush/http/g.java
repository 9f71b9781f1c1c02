/* Stand-in for the Qiniu Android SDK as shaded into the JMessage SDK (outside code, not served):
 * ResponseInfo of an upload. a = HTTP status (-1 when no answer), c = request id, d = error text. */
package com.qiniu.android.jpush.http;

public class g {
	public final int a;
	public final String c;
	public final String d;

	public g(int status, String reqId, String error) {
		this.a = status;
		this.c = reqId;
		this.d = error;
	}

	@Override
	public String toString() {
		return "ResponseInfo{status=" + a + ", reqId=" + c + ", error=" + d + "}";
	}
}
