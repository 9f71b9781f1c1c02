package cn.jpush.im.api;

/**
 * Result callback of the IM API. By default the result is delivered on the UI thread; pass false
 * to get it on a background thread.
 */
public abstract class BasicCallback {
	private boolean isRunInUIThread = true;

	public BasicCallback() {
	}

	public BasicCallback(boolean isRunInUIThread) {
		this.isRunInUIThread = isRunInUIThread;
	}

	public boolean isRunInUIThread() {
		return isRunInUIThread;
	}

	public abstract void gotResult(int responseCode, String responseMessage);
}
