/*
 * Keeps cookies as string pairs in the "COOKIE" preference file through static methods. The
 * version check in BaseSharedPreferences runs only when an instance is constructed, so the static
 * methods alone never clear the file for a version change.
 */
package com.dalnovex.tiaohuo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class MyCookieManager extends BaseSharedPreferences {
	private final static String COOKIE = "COOKIE";
	private static final double VERSION = 1.0;

	public static void saveCookie(String key, String value) {
		SharedPreferences spf = TiaohuoApplication.getAppContext().getSharedPreferences(
				COOKIE, Context.MODE_APPEND);
		SharedPreferences.Editor ed = spf.edit();
		ed.putString(key, value);
		ed.commit();
	}

	/**
	 * Returns an empty string when key is absent.
	 */
	public static String getValue(String key) {
		SharedPreferences spf = TiaohuoApplication.getAppContext().getSharedPreferences(
				COOKIE, Context.MODE_APPEND);
		String result = spf.getString(key, "");
		return result;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> getCookies() {
		SharedPreferences spf = TiaohuoApplication.getAppContext().getSharedPreferences(
				COOKIE, Context.MODE_APPEND);
		return (Map<String, String>) spf.getAll();
	}

	public static void clear() {
		SharedPreferences spf = TiaohuoApplication.getAppContext().getSharedPreferences(
				COOKIE, Context.MODE_APPEND);
		SharedPreferences.Editor edt = spf.edit();
		edt.clear();
		edt.commit();
	}

	@Override
	protected String getVersion() {
		return String.valueOf(VERSION);
	}

	@Override
	protected String getName() {
		return COOKIE;
	}
}
