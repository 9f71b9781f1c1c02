/* Stand-in for the AMap navigation SDK (outside code, not served): the turn-by-turn guidance view
 * for a screen showing the route in the AMapNavi singleton (no map drawing here); it takes the
 * activity's lifecycle calls like MapView. */
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class AMapNaviView extends FrameLayout {

	public AMapNaviView(Context context) {
		super(context);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}
}
