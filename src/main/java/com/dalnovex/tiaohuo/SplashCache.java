/*
 * Stores splash-screen data, a first-run flag, a url and a splash string, in an XML-backed store
 * named "Splash", through one lazily created shared accessor.
 */
package com.dalnovex.tiaohuo;

import android.content.Context;

import com.dalnovex.tiaohuo.helper.SimpleXmlAccessor;

public class SplashCache {

	private static SimpleXmlAccessor accessor;
	private final static String NAME = "Splash";

	/**
	 * Returns true until setFirst has been called, because true is the default when "first" is
	 * absent; removeAll resets it.
	 */
	public static boolean isFirst() {
		return getAccessor().getBoolean("first", true);
	}

	public static void setFirst() {
		getAccessor().putBoolean("first", false);
	}

	public static void saveUrl(final String url) {
		getAccessor().putString("url", url);
	}

	public static String getUrl() {
		return getAccessor().getString("url");
	}

	public static void save(final String splash) {
		getAccessor().putString("splash", splash);
	}

	public static String get() {
		return getAccessor().getString("splash");
	}

	private static SimpleXmlAccessor getAccessor() {
		if (accessor == null) {
			accessor = new SimpleXmlAccessor(TiaohuoApplication.getAppContext(), NAME,
					Context.MODE_APPEND);
		}
		return accessor;
	}

	public static void remove(final String key) {
		getAccessor().remove(key);
	}

	public static void removeAll() {
		getAccessor().removeAll();
	}
}
