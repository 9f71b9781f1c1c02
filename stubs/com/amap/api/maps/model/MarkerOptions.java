/* Stand-in for the AMap map SDK (outside code, not served): options of a new marker. */
package com.amap.api.maps.model;

public class MarkerOptions {

	BitmapDescriptor icon;
	String title;

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
