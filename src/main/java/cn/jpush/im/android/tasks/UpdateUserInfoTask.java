package cn.jpush.im.android.tasks;

import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.UserInfo;
import cn.jpush.im.android.common.resp.ResponseWrapper;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

/**
 * Changes one field of the logged-in user's profile: PUT /users/{uid} with {field: value}
 * (fields nickname, birthday "yyyy-MM-dd", signature, gender "0/1/2", region, avatar = media id).
 * Once the server accepts it the local profile row is updated (the avatar with its local file).
 */
public class UpdateUserInfoTask extends AbstractTask {
	private final String field;
	private final String value;
	private final String localAvatarPath;

	public UpdateUserInfoTask(String field, String value, String localAvatarPath, BasicCallback callback) {
		super(callback, false);
		this.field = field;
		this.value = value == null ? "" : value;
		this.localAvatarPath = localAvatarPath;
	}

	@Override
	protected ResponseWrapper doExecute() throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty(field, value);
		return call("PUT", API_HOST + "/users/" + SessionInfo.getUserId(), body.toString());
	}

	@Override
	protected void doPostExecute(ResponseWrapper response) throws Exception {
		if (response != null && response.isOk()) {
			long uid = SessionInfo.getUserId();
			if (field.equals("nickname")) {
				UserInfo.updateNickName(uid, value);
			} else if (field.equals("birthday")) {
				UserInfo.updateBirthday(uid, value);
			} else if (field.equals("signature")) {
				UserInfo.updateSignature(uid, value);
			} else if (field.equals("gender")) {
				UserInfo.updateGender(uid, value.equals("1") ? UserInfo.Gender.male : value.equals("2") ? UserInfo.Gender.female
						: UserInfo.Gender.unknown);
			} else if (field.equals("region")) {
				UserInfo.updateRegion(uid, value);
			} else if (field.equals(UserInfo.KEY_AVATAR)) {
				UserInfo.updateAvatar(uid, localAvatarPath);
			}
		}
		super.doPostExecute(response);
	}
}
