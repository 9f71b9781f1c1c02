/*
 * Reports the outcome of a create-group request to its CreateGroupCallback after CreateGroupTask
 * has finished. It passes the server's code and message together with the new group id, then drops
 * the request from RequestRegistry.
 */
package cn.jpush.im.android.helpers;

import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.android.bolts.Continuation;
import cn.jpush.im.android.bolts.Task;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.proto.common.imcommands.ImProtocol;

final class CreateGroupContinuation implements Continuation<Long, Void> {
	final long requestId;
	final ImProtocol imProtocol;
	CreateGroupContinuation(long requestId, ImProtocol imProtocol) {
		this.requestId = requestId;
		this.imProtocol = imProtocol;
	}

	@Override
	public final Void then(Task<Long> task) throws Exception {
		return handleResult(task);
	}
	
	private Void handleResult(Task<Long> task) throws Exception {
		// The request must still be registered under requestId. The entry is looked up here before
		// it is removed below.
		final CreateGroupCallback callback = (CreateGroupCallback) RequestRegistry.requests.get(requestId).getCallback();
		
		try {
			// task.getResult() is the group id returned by CreateGroupTask, which is 0 when the
			// server reported an error. A failing callback is caught so the registry removal still
			// runs.
			ClientUtils.notifyCallback(callback, imProtocol.getResponse().getCode(), imProtocol.getResponse().getMessage().toText(), ClientUtils.ResultKind.WITH_ID, task.getResult());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestRegistry.requests.remove(requestId);

		return null;
	}
}
