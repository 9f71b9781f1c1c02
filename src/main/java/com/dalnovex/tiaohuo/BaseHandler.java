/*
 * Routes each message by its ConnectState code in what: CONNECTING to handleConnect, CONNECT_FAIL
 * to handleFail, CONNECT_SUCCESS to handleSuccess with obj as the text, while network errors and
 * cancels are only logged.
 */
package com.dalnovex.tiaohuo;

import android.os.Handler;
import android.os.Message;

import com.dalnovex.tiaohuo.Configs.ConnectState;
import com.dalnovex.tiaohuo.helper.Logger;

public abstract class BaseHandler extends Handler {

	protected abstract void handleConnect();

	protected abstract void handleSuccess(String message);

	protected abstract void handleFail();

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case ConnectState.CONNECTING:
			handleConnect();
			break;
		case ConnectState.CONNECT_FAIL:
			handleFail();
			break;
		case ConnectState.CONNECT_SUCCESS:
			// obj must be a String or null; any other type throws ClassCastException.
			String message = (String) msg.obj;
			handleSuccess(message);
			break;
		case ConnectState.NETWORK_ERROR:
			Logger.d("网络错误");
			break;
		case ConnectState.CONNECT_CANCEL:
			Logger.d("请求取消");
			break;
		}
	}
}
