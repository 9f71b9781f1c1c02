/*
 * Stores a group that was created on the server. On a success code it reads the new group id from
 * the response entity and builds a GroupInfo from the original request's name, description, level
 * and flag. The current user is set as owner and only member, and the GroupInfo is inserted
 * locally. The id is returned so CreateGroupContinuation can hand it to the caller.
 */
package cn.jpush.im.android.helpers;

import cn.jpush.android.util.Logger2;
import cn.jpush.im.android.api.GroupInfo;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.proto.GroupProtos;
import cn.jpush.proto.common.imcommands.CreateGroupRequest;
import cn.jpush.proto.common.imcommands.ImProtocol;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

final class CreateGroupTask implements Callable<Long> {
	final ImProtocol imProtocol;
	final CreateGroupRequest createGroupRequest;
	CreateGroupTask(ImProtocol imProtocol, CreateGroupRequest createGroupRequest) {
		this.imProtocol = imProtocol;
		this.createGroupRequest = createGroupRequest;
	}

	@Override
	public final Long call() throws Exception {
		// The id stays 0 when the server reports an error, and the callback then receives 0 as the
		// group id.
		long groupId = 0;
		if(imProtocol.getResponse().getCode() == 0) {
            final String groupName = createGroupRequest.getGroupName();
            final String groupDescription = createGroupRequest.getGroupDescription();
            final int groupLevel = createGroupRequest.getGroupLevel();
            final int flag = createGroupRequest.getFlag();

            final GroupProtos.CreateGroupResponse createGroupResponse = (GroupProtos.CreateGroupResponse) imProtocol.getEntity();
            // The group id comes from the server's response entity, while every other field comes
            // from the request this client sent.
            groupId = createGroupResponse.getGroupId();

            StringBuilder log = new StringBuilder();
            log.append("groupID:").append(groupId).append("----createGroup:").append(createGroupResponse);
            Logger2.log();
            //存入本地
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setGroupID(groupId);
            groupInfo.setGroupDescription(groupDescription);
            groupInfo.setGroupOwner(SessionInfo.getUserName());
            groupInfo.setGroupLevel(groupLevel);
            groupInfo.setGroupFlag(flag);
            groupInfo.setGroupName(groupName);

            // The creator is the only member stored at first. Others are added later by
            // AddMembersTask or by member-added group events.
            Set<String> members = new HashSet<String>();
            members.add(SessionInfo.getUserName());
            groupInfo.setGroupMembers(members);
            GroupInfo.insert(groupInfo);
        } else {
        	Logger2.log();
        }

        // The value is returned even on failure, so the continuation always has a result to pass
        // on.
        return groupId;
    }
}
