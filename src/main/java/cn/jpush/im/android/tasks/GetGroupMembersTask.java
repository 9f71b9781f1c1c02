/*
 * Turns each array element into a UserInfo, skipping entries without a username, then upserts the
 * user, caches its name-to-id mapping and collects the name. The set of names replaces
 * group_members in an existing group row, or seeds a new row holding only the id and the members.
 * The callback gets the list, which keeps answer order and duplicates; the stored set keeps
 * neither.
 */
package cn.jpush.im.android.tasks;

import android.content.ContentValues;

import cn.jpush.im.android.api.GroupInfo;
import cn.jpush.im.android.api.UserInfo;
import cn.jpush.im.android.common.resp.ResponseWrapper;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.im.android.utils.JsonConverter;
import cn.jpush.im.android.utils.UserInfoCache;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches the members of a group (GET /groups/{gid}/members, answer: JSON array of users as in
 * GetUserInfoTask), stores the users and writes the usernames to the group's group_members. The
 * callback (GetGroupMembersCallback) gets the usernames.
 */
public class GetGroupMembersTask extends AbstractTask {
	private final long groupId;

	public GetGroupMembersTask(long groupId, BasicCallback callback, boolean sync) {
		super(callback, sync);
		this.groupId = groupId;
	}

	@Override
	protected ResponseWrapper doExecute() throws Exception {
		return call("GET", API_HOST + "/groups/" + groupId + "/members", null);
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
		// A body that is not a JSON array throws here, and AbstractTask's run then reports it as
		// ERROR_NETWORK.
		JsonArray array = JsonParser.parseString(response.content).getAsJsonArray();
		List<String> names = new ArrayList<String>();
		for (JsonElement e : array) {
			// Each element is written back to text and parsed by JsonConverter; a null result or a
			// missing username leaves the entry out of both the store and the result.
			UserInfo user = JsonConverter.fromJson(e.toString(), UserInfo.class);
			if (user != null && user.getUserName() != null) {
				UserInfo.insertOrUpdateWhenExists(user);
				UserInfoCache.putUserId(user.getUserName(), user.getUserID());
				names.add(user.getUserName());
			}
		}
		Set<String> members = new HashSet<String>(names);
		if (GroupInfo.isExist(groupId)) {
			ContentValues cv = new ContentValues();
			// Only the members column changes; the name, owner and other columns of the row are
			// kept.
			cv.put(GroupInfo.GROUP_MEMBERS, JsonConverter.toJson(members));
			GroupInfo.updateValues(groupId, cv);
		} else {
			GroupInfo info = new GroupInfo();
			info.setGroupID(groupId);
			info.setGroupMembers(members);
			GroupInfo.insert(info);
		}
		ClientUtils.dispatchWith(mCallback, 0, "ok", names);
	}
}
