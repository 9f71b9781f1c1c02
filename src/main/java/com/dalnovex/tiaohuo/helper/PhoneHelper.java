package com.dalnovex.tiaohuo.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Device and app facts.
 */
public class PhoneHelper {

	private static final String PREFS = "device";
	private static final String KEY_UUID = "uuid";

	/**
	 * Stable id of this device: the system ANDROID_ID, or else a random UUID made once and kept
	 * in the app's preferences.
	 */
	public static String getUuid(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id) && !"9774d56d682e549c".equals(id)) {
			return id;
		}
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		id = sp.getString(KEY_UUID, null);
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			sp.edit().putString(KEY_UUID, id).commit();
		}
		return id;
	}

	/**
	 * versionName of the installed app, "" when unknown.
	 */
	public static String getAppVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
