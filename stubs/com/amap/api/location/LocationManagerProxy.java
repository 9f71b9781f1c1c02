/* Stand-in for the AMap location SDK v1 (outside code, not served): LocationManagerProxy.
 * There is no positioning service here: the fix comes from settings, the System properties
 * "amap.lat" and "amap.lng" (required) and "amap.province", "amap.city", "amap.district",
 * "amap.road", "amap.street", "amap.address", "amap.adcode", "amap.poi", "amap.citycode",
 * "amap.desc" (optional). Without lat/lng every fix fails with a non-zero error code. Fixes reach
 * the listener on the main looper: once when minTime <= 0, else every minTime ms until
 * removeUpdates/destory. */
package com.amap.api.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.core.AMapLocException;

public class LocationManagerProxy {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Runnable> requests = new HashMap<AMapLocationListener, Runnable>();
	private boolean gpsEnable;

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void requestLocationData(final String provider, final long minTime, float minDistance,
			final AMapLocationListener listener) {
		if (listener == null) {
			return;
		}
		removeUpdates(listener);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (minTime > 0) {
					handler.postDelayed(this, minTime);
				} else {
					requests.remove(listener);
				}
				listener.onLocationChanged(readFix(provider));
			}
		};
		requests.put(listener, task);
		handler.post(task);
	}

	public void removeUpdates(AMapLocationListener listener) {
		Runnable task = requests.remove(listener);
		if (task != null) {
			handler.removeCallbacks(task);
		}
	}

	public void destory() {
		for (Runnable task : requests.values()) {
			handler.removeCallbacks(task);
		}
		requests.clear();
	}

	private AMapLocation readFix(String provider) {
		AMapLocation loc = new AMapLocation(gpsEnable ? "gps" : provider);
		String lat = System.getProperty("amap.lat");
		String lng = System.getProperty("amap.lng");
		try {
			loc.setLatitude(Double.parseDouble(lat));
			loc.setLongitude(Double.parseDouble(lng));
		} catch (RuntimeException e) {
			loc.setAMapException(new AMapLocException(AMapLocException.ERROR_CODE_FAILURE_LOCATION,
					"no location configured (amap.lat/amap.lng)"));
			return loc;
		}
		loc.setTime(System.currentTimeMillis());
		String address = System.getProperty("amap.address");
		loc.setPlace(System.getProperty("amap.province"), System.getProperty("amap.city"),
				System.getProperty("amap.district"), System.getProperty("amap.road"),
				System.getProperty("amap.street"), address, System.getProperty("amap.adcode"),
				System.getProperty("amap.poi"));
		Bundle extras = new Bundle();
		extras.putString("citycode", System.getProperty("amap.citycode", ""));
		extras.putString("desc", System.getProperty("amap.desc", address == null ? "" : address));
		loc.setExtras(extras);
		return loc;
	}
}
