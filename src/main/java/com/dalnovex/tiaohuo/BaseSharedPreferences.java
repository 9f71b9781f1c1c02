/*
 * Versions a named preference store: the shared "cache" file records, under each store's name,
 * that name joined to its version, and the store is wiped when that record differs.
 */
package com.dalnovex.tiaohuo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public abstract class BaseSharedPreferences {
	private SharedPreferences spf = null;
	private final static String FILE_CACHE = "cache";

	protected abstract String getVersion();

	protected abstract String getName();

	/**
	 * Example: name "userInfo" and version "1.0" give "userInfo1.0"; if "cache" holds anything
	 * else or nothing, the preference file named "userInfo" is cleared, then the new record is
	 * written. getName and getVersion are called from here, before subclass instance fields are
	 * set.
	 */
	public BaseSharedPreferences() {
		String name = getName();
		String curVersion = getName() + getVersion();
		spf = TiaohuoApplication.getAppContext().getSharedPreferences(
				FILE_CACHE, Context.MODE_APPEND);
		String sptVersion = getCache(name);
		if (TextUtils.isEmpty(sptVersion) || !sptVersion.equals(curVersion)) {
			clearCache(name);
		}
		updateCache(name, curVersion);
	}

	protected void updateCache(String key, String value) {
		SharedPreferences.Editor ed = spf.edit();
		ed.putString(key, value);
		ed.commit();
	}

	protected String getCache(String key) {
		return spf.getString(key, "");
	}

	protected void clearCache(final String path) {
		SharedPreferences sharedPreferences = TiaohuoApplication.getAppContext()
				.getSharedPreferences(path, Context.MODE_APPEND);
		sharedPreferences.edit().clear().commit();
	}
}
