/* Stand-in for the AMap location SDK (outside code, not served): receives AMap fixes. */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
