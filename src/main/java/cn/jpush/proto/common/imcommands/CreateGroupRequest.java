/*
 * Command 8 request; ImRequest.toFrame calls fillBody, which writes the four constructor values
 * under "name", "desc", "level" and "flag".
 */
package cn.jpush.proto.common.imcommands;

import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

/** Command 8: body {"name","desc","level","flag"}; the reply entity is {"groupId":long}. */
public class CreateGroupRequest extends ImRequest {
	private final String groupName;
	private final String groupDescription;
	private final int groupLevel;
	private final int flag;

	public CreateGroupRequest(String groupName, String groupDescription, int groupLevel, int flag, BasicCallback callback) {
		super(8, callback);
		this.groupName = groupName;
		this.groupDescription = groupDescription;
		this.groupLevel = groupLevel;
		this.flag = flag;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupDescription() {
		return groupDescription;
	}

	public int getGroupLevel() {
		return groupLevel;
	}

	public int getFlag() {
		return flag;
	}

	@Override
	protected void fillBody(JsonObject body) {
		// Gson writes a null name or description as JSON null rather than omitting the key.
		body.addProperty("name", groupName);
		body.addProperty("desc", groupDescription);
		body.addProperty("level", groupLevel);
		body.addProperty("flag", flag);
	}
}
