/* Stand-in for the AMap map SDK (outside code, not served): a marker icon. A null bitmap means
 * the default pin tinted with hue. */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {

	final Bitmap bitmap;
	final float hue;

	BitmapDescriptor(Bitmap bitmap, float hue) {
		this.bitmap = bitmap;
		this.hue = hue;
	}
}
