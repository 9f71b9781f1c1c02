/*
 * Builds a summary line above a map view in code, then reads the route already held by the shared
 * AMapNavi instance and shows its length and time. Navigation events are handed to TTSController
 * before GPS navigation starts. Every lifecycle step is forwarded to the map view.
 */
package com.dalnovex.tiaohuo.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.model.AMapNaviPath;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.TTSController;

/**
 * 导航页面: turn-by-turn guidance along the route NavigationActivity has calculated in the
 * AMapNavi singleton, spoken by TTSController. Without a route it closes.
 */
public class NaviCustomActivity extends BaseActivity {

	private AMapNaviView naviView;
	private TextView txvSummary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		// The map view is only created in initView, so that must run first; the view needs this
		// onCreate call before it can be used.
		naviView.onCreate(savedInstanceState);
		initData();
	}

	@Override
	protected void initView() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		txvSummary = new TextView(this);
		txvSummary.setGravity(Gravity.CENTER);
		int pad = Helper.dip2px(this, 12);
		txvSummary.setPadding(pad, pad, pad, pad);
		root.addView(txvSummary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		naviView = new AMapNaviView(this);
		// Height 0 with weight 1 gives the map all the height left below the summary.
		root.addView(naviView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	@Override
	protected void initData() {
		AMapNavi navi = AMapNavi.getInstance(this);
		AMapNaviPath path = navi.getNaviPath();
		// Without a calculated route there is nothing to guide along, so the screen shows a
		// message, closes, and returns before navigation starts.
		if (path == null) {
			Helper.showMsg(context, "路径规划出错");
			finish();
			return;
		}
		// The format treats the length as metres and the time as seconds, and rounds the time up
		// to whole minutes: 61 s gives (61+59)/60 = 2, 120 s gives 2, and 0 s gives 0.
		txvSummary.setText(String.format("全程%.1f公里，约%d分钟", path.getAllLength() / 1000.0,
				(path.getAllTime() + 59) / 60));
		navi.setAMapNaviListener(TTSController.getInstance(this));
		navi.startNavi(AMapNavi.GPSNaviMode);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		naviView.onResume();
	}

	@Override
	protected void onPause() {
		naviView.onPause();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		naviView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		naviView.onDestroy();
		super.onDestroy();
	}
}
