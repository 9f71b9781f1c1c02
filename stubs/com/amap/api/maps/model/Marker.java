/* Stand-in for the AMap map SDK (outside code, not served): a marker on the map, with its
 * position and whether its info window (the title) is shown. */
package com.amap.api.maps.model;

public class Marker {

	private final MarkerOptions options;
	private LatLng position;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return options.title;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		infoWindowShown = options.title != null;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}
}
