/*
 * Receives the upload progress of a media message; a flag, true unless the constructor sets it
 * otherwise, tells whether the callback should run on the UI thread.
 */
package cn.jpush.im.android.api.callback;

/**
 * Upload progress of a media message, from 0 to 1.
 */
public abstract class ProgressUpdateCallback {
	private boolean isRunInUIThread = true;

	public ProgressUpdateCallback() {
	}

	public ProgressUpdateCallback(boolean isRunInUIThread) {
		this.isRunInUIThread = isRunInUIThread;
	}

	public boolean isRunInUIThread() {
		return isRunInUIThread;
	}

	public abstract void onProgressUpdate(double percent);
}
