/* Stand-in for the Qiniu Android SDK as shaded into the JMessage SDK (outside code, not served):
 * UploadOptions, here only the progress listener (0..1). */
package com.qiniu.android.jpush.storage;

import cn.jpush.im.android.api.callback.ProgressUpdateCallback;

public class h {
	final ProgressUpdateCallback progress;

	public h(ProgressUpdateCallback progress) {
		this.progress = progress;
	}
}
