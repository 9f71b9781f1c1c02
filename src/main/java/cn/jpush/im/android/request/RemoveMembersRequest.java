/*
 * A removal request that reuses AddMembersRequest's username copy and body layout, only under
 * another command number.
 */
package cn.jpush.im.android.request;

import cn.jpush.im.api.BasicCallback;

import java.util.List;

/** Command 11: body {"gid","usernames":[...]}, as AddMembersRequest. */
public class RemoveMembersRequest extends AddMembersRequest {

	public RemoveMembersRequest(long groupId, List<String> usernames, BasicCallback callback) {
		super(11, groupId, usernames, callback);
	}
}
