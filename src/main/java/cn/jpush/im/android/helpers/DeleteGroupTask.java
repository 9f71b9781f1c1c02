/*
 * Removes a group from local storage once the server confirms the deletion with response code 0.
 * On any other code, only a log entry is written and local data is left as it was. The
 * ResponseCallback chained by IMReceiver reports the server's code in both cases.
 */
package cn.jpush.im.android.helpers;

import cn.jpush.android.util.Logger2;
import cn.jpush.im.android.api.GroupInfo;
import cn.jpush.proto.common.imcommands.DeleteGroupRequest;
import cn.jpush.proto.common.imcommands.ImProtocol;

import java.util.concurrent.Callable;

final class DeleteGroupTask implements Callable {
	final ImProtocol imProtocol;
	final DeleteGroupRequest deleteGroupRequest;
	DeleteGroupTask(ImProtocol imProtocol, DeleteGroupRequest deleteGroupRequest) {
		this.imProtocol = imProtocol;
		this.deleteGroupRequest = deleteGroupRequest;
	}

	@Override
	public final Object call() throws Exception {
		if(imProtocol.getResponse().getCode() == 0) {
            final long groupID = deleteGroupRequest.getGroupId();
            GroupInfo.delete(groupID);
        } else {
        	Logger2.log();
        }
		return null;
	}
}
