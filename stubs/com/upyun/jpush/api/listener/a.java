/* Stand-in for the UpYun SDK as shaded into the JMessage SDK (outside code, not served):
 * completion listener (success, HTTP status). */
package com.upyun.jpush.api.listener;

public interface a {
	void a(boolean result, int statusCode);
}
