/*
 * Extends BasicCallback with a result that carries a UserInfo; a result that arrives through the
 * two-argument form is passed on with a null user.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.UserInfo;
import cn.jpush.im.api.BasicCallback;

public abstract class GetUserInfoCallback extends BasicCallback {

	public GetUserInfoCallback() {
	}

	public GetUserInfoCallback(boolean isRunInUIThread) {
		super(isRunInUIThread);
	}

	@Override
	public void gotResult(int responseCode, String responseMessage) {
		gotResult(responseCode, responseMessage, null);
	}

	public abstract void gotResult(int responseCode, String responseMessage, UserInfo userInfo);
}
