/*
 * Applies a successful add-members response to the locally stored group. When the server's
 * response code is 0, it merges the requested usernames into the group's stored member list and
 * writes the list back as JSON. IMReceiver runs it for command 10 and chains a ResponseCallback
 * after it.
 */
package cn.jpush.im.android.helpers;

import android.content.ContentValues;

import cn.jpush.android.util.Logger2;
import cn.jpush.im.android.api.GroupInfo;
import cn.jpush.im.android.request.AddMembersRequest;
import cn.jpush.im.android.utils.JsonConverter;
import cn.jpush.proto.common.imcommands.ImProtocol;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

final class AddMembersTask implements Callable {
	final ImProtocol imProtocol;
	final AddMembersRequest addMembersRequest;
	AddMembersTask(ImProtocol imProtocol, AddMembersRequest addMembersRequest) {
		this.imProtocol = imProtocol;
		this.addMembersRequest = addMembersRequest;
	}

	@Override
	public final Object call() throws Exception {
		// Response code 0 means the server accepted the change. Any other code is only logged and
		// leaves storage as it was.
		if(imProtocol.getResponse().getCode() == 0) {
            final long groupId = addMembersRequest.getGroupId();

            final List<String> addUserNames = addMembersRequest.getUsernames();

            // A null or empty username list writes nothing.
            if(addUserNames == null || addUserNames.size() <= 0 ) {
            	Logger2.log();
            } else {
                StringBuilder log = new StringBuilder();
                log.append("add username:").append(addUserNames);
                Logger2.log();

            	List<String> userNames = GroupInfo.queryMembers(groupId);

                // When queryMembers gives null, nothing is written, so no group record is created
                // here.
                if (userNames != null) {
                    userNames.addAll(addUserNames);
                    // Merging through a HashSet drops duplicates. For example, stored [a, b] plus
                    // added [b, c] is saved as {a, b, c}, in no fixed order.
                    Set<String> members = new HashSet<String>();
                    members.addAll(userNames);

                    ContentValues cv = new ContentValues();
                    cv.put("group_members", JsonConverter.toJson(members));
                    GroupInfo.updateValues(groupId, cv);
                }
            }
        } else {
            Logger2.log();
        }

        return null;
    }

}
