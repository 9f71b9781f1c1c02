package cn.jpush.im.android.bolts;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs work on the main (UI) thread by posting it to the main Looper.
 */
final class UiThreadExecutor implements Executor {
	private static final UiThreadExecutor INSTANCE = new UiThreadExecutor();
	private Handler handler;

	private UiThreadExecutor() {
	}

	static Executor uiThread() {
		return INSTANCE;
	}

	@Override
	public synchronized void execute(Runnable command) {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.post(command);
	}
}
