/* Stand-in for the AMap navigation SDK (outside code, not served): a calculated route, its
 * points, length in metres and time in seconds. */
package com.amap.api.navi.model;

import java.util.List;

public class AMapNaviPath {

	private final List<NaviLatLng> coordList;
	private final int allLength;
	private final int allTime;

	public AMapNaviPath(List<NaviLatLng> coordList, int allLength, int allTime) {
		this.coordList = coordList;
		this.allLength = allLength;
		this.allTime = allTime;
	}

	public List<NaviLatLng> getCoordList() {
		return coordList;
	}

	public int getAllLength() {
		return allLength;
	}

	public int getAllTime() {
		return allTime;
	}
}
