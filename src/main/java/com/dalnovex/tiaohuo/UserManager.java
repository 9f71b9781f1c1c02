/*
 * Persists the current User as Gson JSON under a single key in the USER_INFO shared preferences
 * file, which is reached through the application's static context. get rebuilds the User from that
 * JSON, and clear empties the whole file.
 */
package com.dalnovex.tiaohuo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.model.User;

public class UserManager extends BaseSharedPreferences {

	private static final String KEY_USER = "USER";

	private static final String USER_IFON = "USER_INFO";
	
	/**
	 * Being a double, this makes getVersion return "1.0", not "1".
	 */
	private static final double VERSION = 1;


	@Override
	protected String getVersion() {
		return VERSION + "";
	}

	@Override
	protected String getName() {
		return USER_IFON;
	}

	public static void update(User user) {
		SharedPreferences spf = TiaohuoApplication.getAppContext().getSharedPreferences(USER_IFON,
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = spf.edit();
		editor.putString(KEY_USER, new Gson().toJson(user));
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public static User get() {
		String tmp = TiaohuoApplication.getAppContext().getSharedPreferences(USER_IFON,
				Context.MODE_APPEND).getString(KEY_USER, "");

		User user;
		// The empty-string default means nothing is saved, so get returns a fresh User rather than
		// null.
		if (!ValidateHelper.isEmpty(tmp)) {
			user = new Gson().fromJson(tmp, User.class);
		} else {
			user = new User();
		}
		return user;
	}

	public static void clear() {
		SharedPreferences spf = TiaohuoApplication.getAppContext().getSharedPreferences(USER_IFON,
				Context.MODE_APPEND);

		SharedPreferences.Editor editor = spf.edit();
		// This removes every key in USER_INFO, not only KEY_USER.
		editor.clear();
		editor.commit();
	}

}
