/*
 * Extends BasicCallback with a result that carries a GroupInfo; a result that arrives through the
 * two-argument form is passed on with a null group.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.GroupInfo;
import cn.jpush.im.api.BasicCallback;

public abstract class GetGroupInfoCallback extends BasicCallback {

	public GetGroupInfoCallback() {
	}

	public GetGroupInfoCallback(boolean isRunInUIThread) {
		super(isRunInUIThread);
	}

	@Override
	public void gotResult(int responseCode, String responseMessage) {
		gotResult(responseCode, responseMessage, null);
	}

	public abstract void gotResult(int responseCode, String responseMessage, GroupInfo groupInfo);
}
