package cn.jpush.im.android.common;

/**
 * A queued background task ready to run. It is only created (the conversion in LocalTask is
 * empty), so it carries no data yet.
 */
public class TaskItem {
	public TaskItem() {
	}
}
