/*
 * Tells the create-group caller that its request timed out. It passes code 871201 with "request
 * timeout" and a group id of 0, in the same WITH_ID form a normal create-group reply uses. Nothing
 * is sent when no callback was registered.
 */
package cn.jpush.im.android.helpers;

import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.proto.common.imcommands.ImRequest;

import java.util.concurrent.Callable;

final class CreateGroupTimeoutTask implements Callable {
	final IMReceiver outer;
	final ImRequest request;
	CreateGroupTimeoutTask(IMReceiver outer, ImRequest request) {
		this.outer = outer;
		this.request = request;
	}

	@Override
	public final Object call() throws Exception {
		final CreateGroupCallback callback = (CreateGroupCallback)request.getCallback();
		if (callback != null) {
			ClientUtils.notifyCallback(callback, 871201, "request timeout", ClientUtils.ResultKind.WITH_ID, Long.valueOf(0L));
		}
		
		return null;
	}
}
