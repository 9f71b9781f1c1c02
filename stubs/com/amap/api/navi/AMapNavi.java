/* Stand-in for the AMap navigation SDK 1.x (outside code, not served): the navigation engine.
 * There is no road data here: a route is the straight line between start and end, its length the
 * great-circle distance. Results reach the listeners on the main looper. */
package com.amap.api.navi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

public class AMapNavi {

	public static final int DrivingDefault = 0;
	public static final int GPSNaviMode = 1;

	/** Error given to onCalculateRouteFailure for a missing or invalid point. */
	private static final int ERROR_INVALID_POINT = 3;
	private static final double DRIVE_SPEED = 40 / 3.6, WALK_SPEED = 5 / 3.6; // m/s

	private static AMapNavi instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
	private AMapNaviPath naviPath;

	private AMapNavi() {
	}

	public static synchronized AMapNavi getInstance(Context context) {
		if (instance == null) {
			instance = new AMapNavi();
		}
		return instance;
	}

	public void setAMapNaviListener(AMapNaviListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeAMapNaviListener(AMapNaviListener listener) {
		listeners.remove(listener);
	}

	/** Nothing to switch on here: positions come from the location stand-in. */
	public boolean startGPS() {
		return true;
	}

	public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to,
			List<NaviLatLng> wayPoints, int strategy) {
		if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
			return false;
		}
		List<NaviLatLng> points = new ArrayList<NaviLatLng>();
		points.add(from.get(0));
		if (wayPoints != null) {
			points.addAll(wayPoints);
		}
		points.add(to.get(0));
		calculate(points, DRIVE_SPEED);
		return true;
	}

	public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
		if (from == null || to == null) {
			return false;
		}
		List<NaviLatLng> points = new ArrayList<NaviLatLng>();
		points.add(from);
		points.add(to);
		calculate(points, WALK_SPEED);
		return true;
	}

	public AMapNaviPath getNaviPath() {
		return naviPath;
	}

	/**
	 * Starts guidance along the calculated route; false when there is none. The listeners get
	 * onStartNavi, then the spoken guidance of the one straight leg (onGetNavigationText).
	 */
	public boolean startNavi(final int mode) {
		if (naviPath == null) {
			return false;
		}
		final String text = "开始导航，沿当前道路直行" + naviPath.getAllLength() + "米到达目的地";
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
					l.onStartNavi(mode);
				}
				for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
					l.onGetNavigationText(1, text);
				}
			}
		});
		return true;
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		listeners.clear();
		naviPath = null;
		synchronized (AMapNavi.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private void calculate(final List<NaviLatLng> points, final double speed) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				boolean valid = true;
				double length = 0;
				for (int i = 0; i < points.size(); i++) {
					NaviLatLng p = points.get(i);
					if (p == null || Math.abs(p.getLatitude()) > 90 || Math.abs(p.getLongitude()) > 180
							|| (p.getLatitude() == 0 && p.getLongitude() == 0)) {
						valid = false;
						break;
					}
					if (i > 0) {
						length += distance(points.get(i - 1), p);
					}
				}
				naviPath = valid ? new AMapNaviPath(points, (int) Math.round(length),
						(int) Math.round(length / speed)) : null;
				for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
					if (valid) {
						l.onCalculateRouteSuccess();
					} else {
						l.onCalculateRouteFailure(ERROR_INVALID_POINT);
					}
				}
			}
		});
	}

	/** Great-circle distance in metres. */
	private static double distance(NaviLatLng a, NaviLatLng b) {
		double la1 = Math.toRadians(a.getLatitude()), la2 = Math.toRadians(b.getLatitude());
		double dLa = la2 - la1, dLo = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLa / 2) * Math.sin(dLa / 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
