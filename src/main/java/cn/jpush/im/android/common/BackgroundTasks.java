package cn.jpush.im.android.common;

/**
 * Kinds of persisted background task (table jpush_task, column task_type holds the name). No
 * kind is defined yet.
 */
public enum BackgroundTasks {
	;
}
