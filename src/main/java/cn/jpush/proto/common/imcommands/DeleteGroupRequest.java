package cn.jpush.proto.common.imcommands;

import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

/** Command 9 (leave the group; the group goes when its owner leaves): body {"gid"}. */
public class DeleteGroupRequest extends ImRequest {
	private final long groupId;

	public DeleteGroupRequest(long groupId, BasicCallback callback) {
		super(9, callback);
		this.groupId = groupId;
	}

	public long getGroupId() {
		return groupId;
	}

	@Override
	protected void fillBody(JsonObject body) {
		body.addProperty("gid", groupId);
	}
}
