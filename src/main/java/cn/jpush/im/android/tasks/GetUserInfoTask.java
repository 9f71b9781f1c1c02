package cn.jpush.im.android.tasks;

import android.text.TextUtils;

import cn.jpush.im.android.AppContextHolder;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.UserInfo;
import cn.jpush.im.android.common.resp.ResponseWrapper;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.im.android.utils.JsonConverter;
import cn.jpush.im.android.utils.UserInfoCache;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.net.URLEncoder;

/**
 * Fetches a user's profile (GET /users/{uid} or GET /users?username={name}, answer: the user
 * JSON {uid, username, nickname, avatar (media id), birthday, signature, gender, region,
 * address}), downloads the avatar (GET /media/{mediaId}) and stores both in jpush_users. The
 * callback, when it is a GetUserInfoCallback, gets the stored profile.
 */
public class GetUserInfoTask extends AbstractTask {
	private final long uid;
	private final String username;
	private final boolean isMyInfo;

	public GetUserInfoTask(long uid, BasicCallback callback, boolean isMyInfo, boolean sync) {
		super(callback, sync);
		this.uid = uid;
		this.username = null;
		this.isMyInfo = isMyInfo;
	}

	public GetUserInfoTask(String username, BasicCallback callback, boolean isMyInfo, boolean sync) {
		super(callback, sync);
		this.uid = 0;
		this.username = username;
		this.isMyInfo = isMyInfo;
	}

	@Override
	protected ResponseWrapper doExecute() throws Exception {
		String url = username != null ? API_HOST + "/users?username=" + URLEncoder.encode(username, "UTF-8") : API_HOST + "/users/" + uid;
		return call("GET", url, null);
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
		UserInfo info = JsonConverter.fromJson(response.content, UserInfo.class);
		if (info == null || TextUtils.isEmpty(info.getUserName())) {
			ClientUtils.dispatch(mCallback, 871311, "invalid user info");
			return;
		}
		if (isMyInfo && SessionInfo.getUserId() == info.getUserID() && SessionInfo.getUserName() == null) {
			SessionInfo.setUserName(info.getUserName());
		}
		String mediaId = info.getAvatarMediaID();
		if (!TextUtils.isEmpty(mediaId) && AppContextHolder.appContext != null) {
			File dest = new File(AppContextHolder.appContext.getFilesDir(), "jpush_avatar/" + info.getUserID() + "_" + mediaId.replace('/', '_'));
			if (dest.isFile() || mHttpClient.download(API_HOST + "/media/" + mediaId, dest) == 200) {
				info.setAvatarLocalPath(dest.getAbsolutePath());
			}
		}
		UserInfo.insertOrUpdateWhenExists(info);
		UserInfoCache.putUserId(info.getUserName(), info.getUserID());
		UserInfo stored = UserInfo.queryInfo(info.getUserID());
		ClientUtils.dispatchWith(mCallback, 0, "ok", stored != null ? stored : info);
	}
}
