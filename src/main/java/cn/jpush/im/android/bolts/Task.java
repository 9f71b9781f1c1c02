package cn.jpush.im.android.bolts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class Task<TResult> {

	public static final ExecutorService BACKGROUND_EXECUTOR = TaskExecutors.background();
	private static final Executor immediateExecutor = TaskExecutors.immediate();
	public static final Executor UI_THREAD_EXECUTOR = UiThreadExecutor.uiThread();

	/**
	 * Guards completed, result, error and continuations. Waiters also block on this object.
	 */
	private final Object lock = new Object();
	private boolean completed;
	private TResult result;
	private Exception error;
	/**
	 * Holds callbacks added before completion. It is set to null once the task completes, so
	 * anything that adds to it must first check completed under lock.
	 */
	private List<Continuation<TResult, Void>> continuations = new ArrayList<Continuation<TResult, Void>>();

	private Task() {
	}

	private static <TResult> Task<TResult>.TaskCompletionSource createCompletionSource() {
		Task<TResult> task = new Task<TResult>();
		// The source is bound to the new task, and getTask returns that same task.
		return task.new TaskCompletionSource();
	}

	/**
	 * Returns true if the task is completed.
	 */
	private boolean isCompleted() {
		synchronized (lock) {
			return completed;
		}
	}

	/**
	 * Returns null until the task completes, and also after it completes with an error.
	 */
	public final TResult getResult() {
		synchronized (lock) {
			return result;
		}
	}

	/**
	 * Blocks until this task is signalled as completed, unless it already is.
	 */
	public final void waitForCompletion() throws InterruptedException {
		synchronized (lock) {
			// The check and the wait share the lock the setters notify under, so a completion
			// cannot slip between them.
			if (!isCompleted()) {
				lock.wait();
			}
		}
	}

	/**
	 * Makes a Task that will be resolved after executing a {@code Callable} on the background
	 * executor.
	 * 
	 * @param callable Callable object to be executed asynchronously
	 */
	public static <TResult> Task<TResult> callAsync(Callable<TResult> callable) {
		return callAsync(callable, BACKGROUND_EXECUTOR);
	}

	/**
	 * Makes a Task that will be resolved after executing a {@code Callable} on the given executor.
	 * 
	 * @param callable Callable object to be executed asynchronously
	 * @param executor Executor to be used to schedule work
	 */
	public static <TResult> Task<TResult> callAsync(final Callable<TResult> callable,
			Executor executor) {
		final Task<TResult>.TaskCompletionSource tcs = createCompletionSource();
		executor.execute(new Runnable() {
			public final void run() {
				try {
					// Any Exception from the callable becomes the task's error instead of reaching
					// the executor.
					tcs.setResult(callable.call());
				} catch (Exception e) {
					tcs.setError(e);
					e.printStackTrace();
				}
			}
		});
		return tcs.getTask();
	}

	/**
	 * Runs the continuation on the given executor once this task has completed.
	 * 
	 * @param continuation the continuation to run.
	 * @param executor Executor to be used to schedule the continuation
	 * @return A Task that will resolve to the value of the continuation.
	 */
	public final <TContinuationResult> Task<TContinuationResult> continueWith(
			final Continuation<TResult, TContinuationResult> continuation, final Executor executor) {
		final Task<TContinuationResult>.TaskCompletionSource tcs = createCompletionSource();
		boolean completedNow;
		synchronized (lock) {
			// Registration is decided under the lock. An already completed task runs the
			// continuation after the lock is released.
			completedNow = isCompleted();
			if (!completedNow) {
				continuations.add(new Continuation<TResult, Void>() {
					public final Void then(Task<TResult> task) throws Exception {
						runContinuation(tcs, continuation, task, executor);
						return null;
					}
				});
			}
		}
		if (completedNow) {
			runContinuation(tcs, continuation, this, executor);
		}
		return tcs.getTask();
	}

	/**
	 * Runs the continuation on the immediate executor once this task has completed.
	 * 
	 * @param continuation the continuation to run.
	 * @return A Task that will resolve to the value of the continuation.
	 */
	public final <TContinuationResult> Task<TContinuationResult> continueWith(
			Continuation<TResult, TContinuationResult> continuation) {
		return continueWith(continuation, immediateExecutor);
	}

	private static <TContinuationResult, TResult> void runContinuation(
			final Task<TContinuationResult>.TaskCompletionSource tcs,
			final Continuation<TResult, TContinuationResult> continuation, final Task<TResult> task,
			final Executor executor) {
		executor.execute(new Runnable() {
			public final void run() {
				try {
					// The continuation receives the antecedent task itself, so it must check for
					// failure on its own.
					TContinuationResult result = continuation.then(task);
					tcs.setResult(result);
				} catch (Exception e) {
					tcs.setError(e);
					e.printStackTrace();
				}
			}
		});
	}

	public final class TaskCompletionSource {
		private TaskCompletionSource() {
		}

		public Task<TResult> getTask() {
			return Task.this;
		}

		private boolean trySetResult(TResult result) {
			synchronized (lock) {
				if (completed) {
					return false;
				}
				completed = true;
				Task.this.result = result;
				lock.notifyAll();
				// Continuations run while the lock is held, and each one only schedules work on
				// its executor. If one throws, the rest are skipped, and the task stays completed.
				for (Continuation<TResult, Void> continuation : continuations) {
					try {
						continuation.then(Task.this);
					} catch (RuntimeException e) {
						throw e;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				continuations = null;
				return true;
			}
		}

		private boolean trySetError(Exception error) {
			synchronized (lock) {
				if (completed) {
					return false;
				}
				completed = true;
				Task.this.error = error;
				lock.notifyAll();
				for (Continuation<TResult, Void> continuation : continuations) {
					try {
						continuation.then(Task.this);
					} catch (RuntimeException e) {
						throw e;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				continuations = null;
				return true;
			}
		}

		/**
		 * Completes the task for this completion source with a result if the task has not already
		 * been completed.
		 */
		public final void setResult(TResult result) {
			// A task completes only once, by either a result or an error. A second attempt throws.
			if (!trySetResult(result)) {
				throw new IllegalStateException("Cannot set the result of a completed task.");
			}
		}

		/**
		 * Completes the task for this completion source with an error if the task has not already been
		 * completed.
		 */
		public final void setError(Exception error) {
			if (!trySetError(error)) {
				throw new IllegalStateException("Cannot set the error on a completed task.");
			}
		}

	}
}
