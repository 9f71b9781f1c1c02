/* Stand-in for the Qiniu Android SDK as shaded into the JMessage SDK (outside code, not served):
 * UpCompletionHandler, told the result of an upload. */
package com.qiniu.android.jpush.storage;

import org.json.JSONObject;

public interface g {
	void a(com.qiniu.android.jpush.http.g info, JSONObject response);
}
