/*
 * Keeps the last known location, meaning coordinates, city, codes and address parts, in one
 * XML-backed store named "Cache" through static getters and setters. Every accessor goes through
 * getAccessor, which creates one shared SimpleXmlAccessor on first use, so the application context
 * must be available before the first call. Each field lives under a fixed string key, so a getter
 * and its setter must use the same spelling.
 */
package com.dalnovex.tiaohuo;

import android.content.Context;

import com.dalnovex.tiaohuo.helper.SimpleXmlAccessor;

public class LocationCache {

	/**
	 * Created lazily by getAccessor and reused by every method for the life of the process.
	 */
	private static SimpleXmlAccessor accessor;
	private final static String NAME = "Cache";

	public static double getLat() {
		return getAccessor().getDouble("lat");
	}

	public static void setLat(final double lat) {
		getAccessor().putDouble("lat", lat);
	}

	public static double getLng() {
		return getAccessor().getDouble("lng");
	}

	public static void setLng(final double lng) {
		getAccessor().putDouble("lng", lng);
	}

	public static String getCityCode() {
		return getAccessor().getString("cityCode");
	}

	public static void setCityCode(final String cityCode) {
		getAccessor().putString("cityCode", cityCode);
	}

	public static String getDesc() {
		return getAccessor().getString("desc");
	}

	public static void setDesc(final String desc) {
		getAccessor().put("desc", desc);
	}

	public static String getProvince() {
		return getAccessor().getString("province");
	}

	public static void setProvince(final String province) {
		getAccessor().put("province", province);
	}

	public static String getCity() {
		return getAccessor().getString("city");
	}

	public static void setCity(final String city) {
		getAccessor().putString("city", city);
	}

	public static String getDistrict() {
		return getAccessor().getString("district");
	}

	public static void setDistrict(final String district) {
		getAccessor().putString("district", district);
	}

	public static String getAdCode() {
		return getAccessor().getString("adCode");
	}

	public static void setAdCode(final String adCode) {
		getAccessor().put("adCode", adCode);
	}

	public static  String getAddress() {
		return getAccessor().getString("address");
	}

	public static void setAddress(final String address) {
		getAccessor().put("address", address);
	}

	public static void setStreet(final String street) {
		getAccessor().putString("street", street);
	}

	public static String getStreet() {
		return getAccessor().getString("street");
	}

	public static void setName(final String name) {
		getAccessor().putString("name", name);
	}

	public static String getRoad() {
		return getAccessor().getString("road");
	}

	public static void setRoad(final String road) {
		getAccessor().putString("road", road);
	}

	public static String getName() {
		return getAccessor().getString("name");
	}

	/**
	 * Creates the accessor on the first call with MODE_APPEND; later calls return the same
	 * instance.
	 */
	private static SimpleXmlAccessor getAccessor() {
		if (accessor == null) {
			accessor = new SimpleXmlAccessor(TiaohuoApplication.getAppContext(), NAME,
					Context.MODE_APPEND);
		}
		return accessor;
	}

	/**
	 * key must be one of the literal keys used above, such as "lat" or "city".
	 */
	public static void remove(final String key) {
		getAccessor().remove(key);
	}

	/**
	 * Removes every key in the store, clearing all location fields at once.
	 */
	public static void removeAll() {
		getAccessor().removeAll();
	}
}
