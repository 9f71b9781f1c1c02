/*
 * Reports a timed-out request to its callback as a plain result, with code 871201 and message
 * "request timeout". IMReceiver uses it for commands that need no special result shape, and it
 * does nothing when no callback is set.
 */
package cn.jpush.im.android.helpers;

import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.proto.common.imcommands.ImRequest;

import java.util.concurrent.Callable;

final class RequestTimeoutTask implements Callable {
	final IMReceiver outer;
	final ImRequest request;
	RequestTimeoutTask(IMReceiver outer, ImRequest request) {
		this.outer = outer;
		this.request = request;
	}

	@Override
	public final Object call() throws Exception {
		if (request.getCallback() != null) {
			ClientUtils.notifyCallback(request.getCallback(), 871201, "request timeout", ClientUtils.ResultKind.PLAIN);
		}
		return null;
	}
}
