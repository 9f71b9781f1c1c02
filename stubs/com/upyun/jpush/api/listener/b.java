/* Stand-in for the UpYun SDK as shaded into the JMessage SDK (outside code, not served):
 * progress listener (bytes sent, total bytes). */
package com.upyun.jpush.api.listener;

public interface b {
	void a(long current, long total);
}
