/* Stand-in for the AMap navigation SDK (outside code, not served): draws a calculated route on an
 * AMap. Here it keeps the route and, on zoomToSpan, centres the camera on the route's bounds. */
package com.amap.api.navi.view;

import java.util.List;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

public class RouteOverLay {

	private final AMap map;
	private AMapNaviPath path;
	private boolean added;

	public RouteOverLay(AMap map, AMapNaviPath path) {
		this.map = map;
		this.path = path;
	}

	public void setRouteInfo(AMapNaviPath path) {
		this.path = path;
	}

	public void addToMap() {
		added = path != null;
	}

	public void zoomToSpan() {
		if (path == null || path.getCoordList() == null || path.getCoordList().isEmpty()) {
			return;
		}
		List<NaviLatLng> points = path.getCoordList();
		double minLa = 90, maxLa = -90, minLo = 180, maxLo = -180;
		for (NaviLatLng p : points) {
			minLa = Math.min(minLa, p.getLatitude());
			maxLa = Math.max(maxLa, p.getLatitude());
			minLo = Math.min(minLo, p.getLongitude());
			maxLo = Math.max(maxLo, p.getLongitude());
		}
		// Zoom z shows about 40000 km / 2^z across; pick the level that fits the larger span.
		double spanKm = Math.max(maxLa - minLa, maxLo - minLo) * 111 + 0.5;
		float zoom = (float) Math.max(3, Math.min(18, Math.floor(Math.log(40000 / spanKm) / Math.log(2))));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((minLa + maxLa) / 2,
				(minLo + maxLo) / 2), zoom));
	}
}
