/*
 * Tells SdkStateManager that login succeeded when a command 2 response carries code 0. Any other
 * code is only logged.
 */
package cn.jpush.im.android.helpers;

import cn.jpush.android.util.Logger2;
import cn.jpush.im.android.common.SdkStateManager;
import cn.jpush.proto.common.imcommands.ImProtocol;

import java.util.concurrent.Callable;

final class SdkStateTask implements Callable {
	final ImProtocol imProtocol;
	SdkStateTask(ImProtocol imProtocol) {
		this.imProtocol = imProtocol;
	}

	@Override
	public final Object call() throws Exception {
		if (imProtocol.getResponse().getCode() == 0) {
			SdkStateManager.onLoginSuccess();
        } else {
        	Logger2.log();
        }
		return null;
	}
}
