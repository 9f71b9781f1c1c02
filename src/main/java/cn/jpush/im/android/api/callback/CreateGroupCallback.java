/*
 * Adds a group id to BasicCallback's result; a result that arrives through the two-argument form
 * is passed on with group id 0, the value for failure.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

/**
 * Result of createGroup: the new group id, or 0 on failure.
 */
public abstract class CreateGroupCallback extends BasicCallback {

	public CreateGroupCallback() {
	}

	public CreateGroupCallback(boolean isRunInUIThread) {
		super(isRunInUIThread);
	}

	@Override
	public void gotResult(int responseCode, String responseMessage) {
		gotResult(responseCode, responseMessage, 0L);
	}

	public abstract void gotResult(int responseCode, String responseMessage, long groupId);
}
