/*
 * Applies a successful remove-members response to local storage. When the response code is 0 and
 * the username list is not empty, the named users are taken out of the group's stored member list,
 * which is written back as JSON. IMReceiver runs it for command 11 and follows it with a
 * ResponseCallback.
 */
package cn.jpush.im.android.helpers;

import android.content.ContentValues;

import cn.jpush.android.util.Logger2;
import cn.jpush.im.android.api.GroupInfo;
import cn.jpush.im.android.request.RemoveMembersRequest;
import cn.jpush.im.android.utils.JsonConverter;
import cn.jpush.proto.common.imcommands.ImProtocol;

import java.util.List;
import java.util.concurrent.Callable;

final class RemoveMembersTask implements Callable {
	final ImProtocol imProtocol;
	final RemoveMembersRequest removeMembersRequest;
	RemoveMembersTask(ImProtocol imProtocol, RemoveMembersRequest removeMembersRequest) {
		this.imProtocol = imProtocol;
		this.removeMembersRequest = removeMembersRequest;
	}
	@Override
	public final Object call() throws Exception {
		if(imProtocol.getResponse().getCode() == 0) {
            final long groupId = removeMembersRequest.getGroupId();
            final List<String> removeUserNames = removeMembersRequest.getUsernames();

            // A null or empty username list changes nothing.
            if(removeUserNames == null || removeUserNames.size() <= 0 ) {
            	Logger2.log();
            } else {
                StringBuilder log = new StringBuilder();
                log.append("del username:").append(removeUserNames);
                Logger2.log();

            	List<String> userNames = GroupInfo.queryMembers(groupId);

                // When the group has no stored list, storage is left untouched.
                if (userNames != null) {
                    // removeAll drops every copy of each name. For example, stored [a, b, c] minus
                    // [b, x] is saved as [a, c], and names not in the group are ignored.
                    userNames.removeAll(removeUserNames);//将移出的username从缓存移除

                    ContentValues cv = new ContentValues();
                    cv.put("group_members", JsonConverter.toJson(userNames));
                    GroupInfo.updateValues(groupId, cv);
                }
            }
        } else {
            Logger2.log();
        }
        return null;
    }

}
