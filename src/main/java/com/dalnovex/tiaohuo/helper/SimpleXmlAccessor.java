/*
 * Wraps one SharedPreferences file behind the XmlAccessor interface. Each put and remove opens its
 * own editor and calls commit(), a synchronous write per call, so many writes in a row each cost a
 * separate disk write. The put overloads return this for chaining; putInt, putString and the other
 * void putX methods delegate to them, and removeValue delegates to remove.
 */
package com.dalnovex.tiaohuo.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * XmlAccessor over the SharedPreferences file "name". Every write is stored at once; end()
 * has nothing left to store. Missing keys read as false, 0 or "".
 */
public class SimpleXmlAccessor implements XmlAccessor {

	private final SharedPreferences sp;

	public SimpleXmlAccessor(Context context, String name, int mode) {
		// MODE_APPEND is not a SharedPreferences mode; such files are opened private.
		sp = context.getSharedPreferences(name,
				mode == Context.MODE_APPEND ? Context.MODE_PRIVATE : mode);
	}

	@Override
	public XmlAccessor put(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
		return this;
	}

	@Override
	public XmlAccessor put(String key, String value) {
		sp.edit().putString(key, value).commit();
		return this;
	}

	@Override
	public XmlAccessor put(String key, float value) {
		sp.edit().putFloat(key, value).commit();
		return this;
	}

	@Override
	public XmlAccessor put(String key, int value) {
		sp.edit().putInt(key, value).commit();
		return this;
	}

	@Override
	public XmlAccessor put(String key, long value) {
		sp.edit().putLong(key, value).commit();
		return this;
	}

	@Override
	public boolean getBoolean(String key) {
		return sp.getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	@Override
	public int getInt(String key) {
		return sp.getInt(key, 0);
	}

	@Override
	public long getLong(String key) {
		return sp.getLong(key, 0L);
	}

	@Override
	public float getFloat(String key) {
		return sp.getFloat(key, 0f);
	}

	@Override
	public String getString(String key) {
		String v = sp.getString(key, "");
		// The extra null check means callers of this getter never receive null.
		return v == null ? "" : v;
	}

	/**
	 * Doubles are kept exactly, as their 64 bits in a long.
	 */
	public double getDouble(String key) {
		// A missing key reads as the bits of 0.0 and so returns 0.0; a key written by put(String,
		// long) is reinterpreted as a double, not converted.
		return Double.longBitsToDouble(sp.getLong(key, Double.doubleToLongBits(0d)));
	}

	public void putDouble(String key, double value) {
		// Stored as a long, so it must be read back with getDouble; getLong on the same key
		// returns the raw bits, e.g. 1.0 gives 4607182418800017408.
		sp.edit().putLong(key, Double.doubleToLongBits(value)).commit();
	}

	@Override
	public void putInt(String key, int value) {
		put(key, value);
	}

	@Override
	public void putLong(String key, long value) {
		put(key, value);
	}

	@Override
	public void putFloat(String key, float value) {
		put(key, value);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		put(key, value);
	}

	@Override
	public void putString(String key, String value) {
		put(key, value);
	}

	@Override
	public XmlAccessor remove(String key) {
		sp.edit().remove(key).commit();
		return this;
	}

	@Override
	public void removeValue(String key) {
		remove(key);
	}

	@Override
	public void removeAll() {
		// Clears every key in this file, including keys that were not written through this object.
		sp.edit().clear().commit();
	}

	@Override
	public void end() {
	}

	@Override
	public Map<String, ?> getAll() {
		return sp.getAll();
	}
}
