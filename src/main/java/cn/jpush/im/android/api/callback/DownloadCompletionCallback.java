package cn.jpush.im.android.api.callback;

import java.io.File;

/**
 * Called once a media download has finished: status 0 and the local file, or an error.
 */
public abstract class DownloadCompletionCallback {
	private boolean isRunInUIThread = true;

	public DownloadCompletionCallback() {
	}

	public DownloadCompletionCallback(boolean isRunInUIThread) {
		this.isRunInUIThread = isRunInUIThread;
	}

	public boolean isRunInUIThread() {
		return isRunInUIThread;
	}

	public abstract void onComplete(int status, String desc, File file);
}
