/*
 * Holds a longitude/latitude pair and a presence flag as primitive fields, so unset values read
 * 0.0 and false.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * A map position; exists tells whether the server holds one.
 */
public class LocationBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private double lng;
	private double lat;
	/**
	 * Check exists before using lng and lat, since 0.0 cannot be told apart from an unset
	 * position.
	 */
	private boolean exists;

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public boolean isExists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}
}
