/*
 * Request that renames a group and sets its description: command 12, with the group id and both
 * texts written into the frame body as gid, name and desc.
 */
package cn.jpush.proto.common.imcommands;

import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

/** Command 12: body {"gid","name","desc"}. */
public class UpdateGroupInfoRequest extends ImRequest {
	private final long groupId;
	private final String groupName;
	private final String groupDescription;

	public UpdateGroupInfoRequest(long groupId, String groupName, String groupDescription, BasicCallback callback) {
		super(12, callback);
		this.groupId = groupId;
		this.groupName = groupName;
		this.groupDescription = groupDescription;
	}

	public long getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupDescription() {
		return groupDescription;
	}

	@Override
	protected void fillBody(JsonObject body) {
		// gid goes out as a JSON number; a null name or description is stored in the body as
		// JsonNull rather than left out.
		body.addProperty("gid", groupId);
		body.addProperty("name", groupName);
		body.addProperty("desc", groupDescription);
	}
}
