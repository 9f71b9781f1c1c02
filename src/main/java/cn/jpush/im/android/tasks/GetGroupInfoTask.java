/*
 * Parses a successful answer twice: into a GroupInfo, and as a raw JSON tree from which owner is
 * copied into groupOwner. It then updates the existing jpush_group row or inserts a new one, reads
 * the row back and passes it to the callback, falling back to the parsed object when the read
 * gives null.
 */
package cn.jpush.im.android.tasks;

import android.content.ContentValues;

import cn.jpush.im.android.api.GroupInfo;
import cn.jpush.im.android.common.resp.ResponseWrapper;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.im.android.utils.JsonConverter;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Fetches a group (GET /groups/{gid}, answer {gid, name, desc, level, flag, owner}) and stores it
 * in jpush_group; the callback (GetGroupInfoCallback) gets the stored group.
 */
public class GetGroupInfoTask extends AbstractTask {
	private final long groupId;

	public GetGroupInfoTask(long groupId, BasicCallback callback, boolean sync) {
		super(callback, sync);
		this.groupId = groupId;
	}

	@Override
	protected ResponseWrapper doExecute() throws Exception {
		return call("GET", API_HOST + "/groups/" + groupId, null);
	}

	@Override
	protected void doPostExecute(ResponseWrapper response) throws Exception {
		if (response == null) {
			ClientUtils.dispatch(mCallback, ERROR_NETWORK, "network error");
			return;
		}
		if (handleErrorCode(response)) {
			return;
		}
		GroupInfo info = JsonConverter.fromJson(response.content, GroupInfo.class);
		JsonObject json = JsonParser.parseString(response.content).getAsJsonObject();
		// A missing or JSON-null owner leaves whatever the typed parse set.
		if (json.has("owner") && !json.get("owner").isJsonNull()) {
			info.setGroupOwner(json.get("owner").getAsString());
		}
		// An update writes only owner, name, description, level and flag, so the stored members
		// stay untouched.
		if (GroupInfo.isExist(groupId)) {
			ContentValues cv = new ContentValues();
			cv.put(GroupInfo.GROUP_OWNER, info.getGroupOwner());
			cv.put(GroupInfo.GROUP_NAME, info.getGroupName());
			cv.put(GroupInfo.GROUP_DESC, info.getGroupDescription());
			cv.put(GroupInfo.GROUP_LEVEL, info.getGroupLevel());
			cv.put(GroupInfo.GROUP_FLAG, info.getGroupFlag());
			GroupInfo.updateValues(groupId, cv);
		} else {
			// The new row is keyed by the id that was requested, not by any id in the answer.
			info.setGroupID(groupId);
			GroupInfo.insert(info);
		}
		GroupInfo stored = GroupInfo.queryInfo(groupId);
		ClientUtils.dispatchWith(mCallback, 0, "ok", stored != null ? stored : info);
	}
}
