/*
 * Builds a group-membership body: the group id and a JSON array of the usernames in list order.
 * The constructor copies the list, so later changes to the caller's list do not change what is
 * sent, and a null list becomes an empty array.
 */
package cn.jpush.im.android.request;

import cn.jpush.im.api.BasicCallback;
import cn.jpush.proto.common.imcommands.ImRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Command 10: body {"gid","usernames":[...]}. */
public class AddMembersRequest extends ImRequest {
	private final long groupId;
	private final List<String> usernames;

	public AddMembersRequest(long groupId, List<String> usernames, BasicCallback callback) {
		this(10, groupId, usernames, callback);
	}

	/** For RemoveMembersRequest, the same body under another command. */
	protected AddMembersRequest(int command, long groupId, List<String> usernames, BasicCallback callback) {
		super(command, callback);
		this.groupId = groupId;
		this.usernames = usernames == null ? new ArrayList<String>() : new ArrayList<String>(usernames);
	}

	public long getGroupId() {
		return groupId;
	}

	/**
	 * Returns the internal copy, so changes made through it change what fillBody writes.
	 */
	public List<String> getUsernames() {
		return usernames;
	}

	@Override
	protected void fillBody(JsonObject body) {
		body.addProperty("gid", groupId);
		JsonArray names = new JsonArray();
		for (String name : usernames) {
			names.add(name);
		}
		body.add("usernames", names);
	}
}
