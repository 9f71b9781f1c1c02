/*
 * Extends BasicCallback with a result that carries a member list; a result that arrives through
 * the two-argument form is passed on with null members.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

import java.util.List;

public abstract class GetGroupMembersCallback extends BasicCallback {

	public GetGroupMembersCallback() {
	}

	public GetGroupMembersCallback(boolean isRunInUIThread) {
		super(isRunInUIThread);
	}

	@Override
	public void gotResult(int responseCode, String responseMessage) {
		gotResult(responseCode, responseMessage, null);
	}

	public abstract void gotResult(int responseCode, String responseMessage, List<String> members);
}
