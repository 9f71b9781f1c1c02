package cn.jpush.im.android.bolts;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executors for Task: a cached background pool and one that runs work on the calling thread.
 */
final class TaskExecutors {
	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
	private static final Executor IMMEDIATE = new Executor() {
		public void execute(Runnable command) {
			command.run();
		}
	};

	private TaskExecutors() {
	}

	static ExecutorService background() {
		return BACKGROUND;
	}

	static Executor immediate() {
		return IMMEDIATE;
	}
}
