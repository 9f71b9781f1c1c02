/*
 * Stores the uic, main and domain addresses in the "userInfo" preference file through static
 * methods; constructing an instance, via BaseSharedPreferences, clears that file when the recorded
 * version is not "userInfo1.0".
 */
package com.dalnovex.tiaohuo;

import android.content.Context;
import android.content.SharedPreferences;

public class EnvironmentManager extends BaseSharedPreferences {
	private static final String USER_IFON = "userInfo";
	private static final String KEY_UIC = "uic";
	private static final String KEY_MAIN = "main";
	private static final String KEY_DOMAIN = "domain";
	/**
	 * Changing this changes the recorded string, so the next constructed instance wipes userInfo.
	 */
	private static final double VERSION = 1.0;

	@Override
	protected String getVersion() {
		return String.valueOf(VERSION);
	}

	@Override
	protected String getName() {
		return USER_IFON;
	}

	/**
	 * Writes all three keys in one commit, overwriting earlier values.
	 */
	public static void update(String uic, String main, String domain) {
		SharedPreferences sp = TiaohuoApplication.getAppContext().getSharedPreferences(
				USER_IFON, Context.MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_UIC, uic);
		editor.putString(KEY_MAIN, main);
		editor.putString(KEY_DOMAIN, domain);
		editor.commit();
	}

	public static void init() {
		SharedPreferences sp = TiaohuoApplication.getAppContext().getSharedPreferences(
				USER_IFON, Context.MODE_APPEND);
		sp.getString(KEY_UIC, "");
		sp.getString(KEY_MAIN, "");
		sp.getString(KEY_DOMAIN, "");
	}

	/**
	 * Clears the whole userInfo file, including keys not written by update.
	 */
	public void clear() {
		SharedPreferences sp = TiaohuoApplication.getAppContext().getSharedPreferences(
				USER_IFON, Context.MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
}
