/*
 * Asks the AMap SDK for location updates and copies a successful fix into LocationCache. It then
 * reports the outcome to the caller's Handler as LOCATION_SUCCESS or LOCATION_FAIL. startLocation
 * stores the context and handler, gets the proxy and registers a new MyLocationListener. After a
 * good fix the listener calls stopLocation itself before notifying. A failed update only sends
 * LOCATION_FAIL, and updates keep coming until the caller stops them.
 */
package com.dalnovex.tiaohuo.helper;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.dalnovex.tiaohuo.LocationCache;

/**
 * 系统定位帮助类
 */

public class LocationHelper {

	/**
	 * 定位成功的回调标志 
	 */
	public static final int LOCATION_SUCCESS = 1005;

	/**
	 * 定位失败的回调标志
	 */
	public static final int LOCATION_FAIL = 1006;

	private Handler mHandler = null;
	
	private Context mContext=null;
	
	private LocationManagerProxy aMapLocManager = null;
	private MyLocationListener listener;

	/**
	 * 开始定位前设置回调限制句柄
	 */
	public void startLocation(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		aMapLocManager = LocationManagerProxy.getInstance(context);
		
		listener = new MyLocationListener();
		
		aMapLocManager.setGpsEnable(true);
		// Requests "lbs" updates at least 2 * 1000 = 2000 ms apart with a minimum distance of 10,
		// all delivered to listener.
		aMapLocManager.requestLocationData("lbs", 2 * 1000,10, listener);
		
	}

	/**
	 * 停止定位，注意在一次定位结束后一定要调用此方法
	 */
	public void stopLocation() {
		// Clearing aMapLocManager afterwards makes a second call, or a call before startLocation,
		// do nothing.
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(listener);
			aMapLocManager.destory();
			aMapLocManager = null;
		}

	}

	/**
	 * Only the AMapLocation overload does anything. The plain Location callbacks are left empty.
	 */
	public class MyLocationListener implements AMapLocationListener {
		
		public void onLocationChanged(Location location) {
			
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		public void onProviderEnabled(String provider) {
			
		}
		
		public void onProviderDisabled(String provider) {
			
		}

		public void onLocationChanged(final AMapLocation aMapLocation) {
			// Success means a non-null fix with error code 0. Anything else, including a null fix,
			// goes to the failure branch.
			if (aMapLocation != null &&aMapLocation.getAMapException().getErrorCode() == 0) {
				//缓存定位结果
				LocationCache.setLat(aMapLocation.getLatitude());
				LocationCache.setLng(aMapLocation.getLongitude());
				LocationCache.setProvince(aMapLocation.getProvince());
				LocationCache.setCity(aMapLocation.getCity());
				LocationCache.setDistrict(aMapLocation.getDistrict());
				LocationCache.setRoad(aMapLocation.getRoad());
				LocationCache.setStreet(aMapLocation.getStreet());
				LocationCache.setAddress(aMapLocation.getAddress());
				LocationCache.setAdCode(aMapLocation.getAdCode());
				LocationCache.setName(aMapLocation.getPoiName());
				String citycode = "";
				String desc = "";
				Bundle locBundle = aMapLocation.getExtras();
				// Without extras, citycode and desc stay "" and are cached as empty strings.
				if (locBundle != null) {
				 citycode = locBundle.getString("citycode");
					desc = locBundle.getString("desc");
				}
				LocationCache.setCityCode(citycode);
				LocationCache.setDesc(desc);
				
				//关闭定位监听
				LocationHelper.this.stopLocation();
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = LOCATION_SUCCESS;
					mHandler.sendMessage(msg);
				}
			}else{
				if (mHandler != null) {
					mHandler.sendEmptyMessage(LOCATION_FAIL);
				}
			}
		}
	}
	
	
}
