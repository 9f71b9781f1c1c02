package cn.jpush.im.android.bolts;

/**
 * Work to run after a Task has completed; it receives the completed task.
 */
public interface Continuation<TTaskResult, TContinuationResult> {
	TContinuationResult then(Task<TTaskResult> task) throws Exception;
}
