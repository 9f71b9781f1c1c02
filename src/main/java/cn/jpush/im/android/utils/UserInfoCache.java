/*
 * Caches lookups between user names and IDs in two static maps, filling them from UserInfo queries
 * on a miss. The list methods resolve each entry; on a miss they execute GetUserInfoTask and look
 * again. They return null when called on the main thread, or when any entry still cannot be
 * resolved.
 */
package cn.jpush.im.android.utils;

import android.os.Looper;

import cn.jpush.android.util.Logger;
import cn.jpush.im.android.api.UserInfo;
import cn.jpush.im.android.tasks.GetUserInfoTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoCache {
	public final static String TAG = UserInfoCache.class.getSimpleName();

	private static Map<String, Long> nameToIdCache = new HashMap<String, Long>();
	private static Map<Long, String> idToNameCache = new HashMap<Long, String>();

	public static Long getUserId(String userName) {
		Long uid = 0l; // 0 表示未查到
		// A 0 from UserInfo is not cached, so unknown names are queried again on every call.
		if (nameToIdCache.get(userName) == null) {
			Logger.ii();
			uid = UserInfo.queryUserID(userName);
			if (uid != 0) {
				nameToIdCache.put(userName, uid);
			}
		} else {
			uid = nameToIdCache.get(userName);
		}
		return uid;
	}
	
	public static String getUserName(long userId) {
		String userName = null;
		if (idToNameCache.get(userId) == null) {
			Logger.ii();
			userName = UserInfo.queryUserName(userId);
			// Null names are likewise not cached.
			if (userName != null) {
				idToNameCache.put(userId, userName);
			}
		} else {
			userName = idToNameCache.get(userId);
		}
		return userName;
	}

	/**
	 * 批量获取用户ID，本地没有的，从服务器同步
	 */
	public static List<Long> getUserIds(List<String> userNames) {
		List<Long> uids = null;

		// Refuses the main thread, because the loop may execute GetUserInfoTask.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Logger.ee();
		} else {
			uids = new ArrayList<Long>();
			for (String userName : userNames) {
				Long uid = getUserId(userName);
				if (uid == 0) { // 本地取不到，去服务器取
					Logger.ii();
					new GetUserInfoTask(userName, null, false, true).execute(); // 从服务器同步用户信息
					uid = getUserId(userName);
					// One unresolved name discards the partial list and yields null.
					if (uid == 0) { // 仍取不到id，返回null
						uids = null;
						break;
					}
				}
				Logger.ii();
				uids.add(uid);
			}
		}
		return uids;
	}

	public static List<String> getUserNames(List<Long> userIds) {
		List<String> userNames = null;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Logger.ee();
		} else {
			userNames = new ArrayList<String>();
			for (long userId : userIds) {
				// Queries UserInfo directly, and only consults the cache through getUserName after
				// the server task.
				String userName = UserInfo.queryUserName(userId);
				if (userName == null) {
					Logger.ii();
					new GetUserInfoTask(userId, null, false, true).execute();
					userName = getUserName(userId);
					if (userName == null) { //如果获取不到用户名，返回null
						return null;
					}
				}
				userNames.add(userName);
			}
			StringBuilder builder = new StringBuilder();
			builder.append("after get user info from server! userNames = ").append(userNames);
			Logger.ii();
		}
		return userNames;
	}

	public static void putUserId(String username, long uid) {
		// Overwrites any cached ID, including 0, which getUserId then returns without querying.
		nameToIdCache.put(username, uid);
	}

}
