/*
 * Shows a map with a delivery center fetched from the server by the tenant id in the intent, and
 * plans a driving or walking route to it from the device's position. Choosing a travel method
 * first asks the location service for a fix. The location listener stores the start point and
 * calls calculateRoute again, which then submits the route request. The navigation SDK reports the
 * outcome to a cached listener, which draws the route and opens NaviCustomActivity. mIsGetGPS is
 * the shared flag that decides whether calculateRoute locates or plans, and it is cleared each
 * time a plan is submitted.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.RouteOverLay;
import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.TTSController;
import com.dalnovex.tiaohuo.http.RequestDataTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both travel-method buttons, so onClick must stay in step with the
 * ids wired in initView.
 */
public class NavigationActivity extends BaseActivity {

    private LinearLayout         linearDriver;
    private LinearLayout         linearWalk;

    private MapView              mMapView;
    private AMap                 mAmap;
    private AMapNavi             mAmapNavi;
    private LocationManagerProxy mLocationManger;
    private Marker               mGPSMarker;
    private Marker               tenantMarker;
    /**
     * Created once in initView and reused for each successful plan, which sets new route info on
     * it before adding it to the map.
     */
    private RouteOverLay         mRouteOverLay;

    /**
     * The driving planner takes lists and the walking planner takes single points, so each end is
     * kept in both forms. The lists are cleared before a new point is added, so each holds at most
     * one entry.
     */
    private List<NaviLatLng>     mStartPoints        = new ArrayList<NaviLatLng>();
    private List<NaviLatLng>     mEndPoints          = new ArrayList<NaviLatLng>();
    private NaviLatLng           mStartPoint         = new NaviLatLng();
    private NaviLatLng           mEndPoint           = new NaviLatLng();
    /**
     * True only between a location fix arriving and the next calculateRoute call, which consumes
     * it. While it is false, calculateRoute requests a fresh fix instead of planning.
     */
    private boolean              mIsGetGPS           = false;
    /**
     * Chooses which planner calculateRoute uses. onClick sets it before each calculation, and it
     * defaults to driving.
     */
    private int                  mTravelMethod       = DRIVER_NAVI_METHOD;
    private static final int     DRIVER_NAVI_METHOD  = 0;
    private static final int     WALK_NAVI_METHOD    = 1;
    private AMapLocationListener mLocationListener;
    private AMapNaviListener     mAmapNaviListener;
    /**
     * Compared with the location error code, so 0 is taken as a successful fix. The other two
     * constants are the result codes of the two planner methods.
     */
    private static final int     GPSNO               = 0;
    private static final int     CALCULATEERROR      = 1;
    private static final int     CALCULATESUCCESS    = 2;

    private String               tenantId;
    /**
     * These stay 0.0 until the server supplies them. getCenter treats a zero coordinate as missing
     * and then sets no destination.
     */
    private double               lng;
    private double               lat;
    private String               tenantName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        mMapView = (MapView) findViewById(R.id.map);
        // MapView needs the activity's lifecycle calls forwarded, here and in onSaveInstanceState,
        // onResume, onPause and onDestroy.
        mMapView.onCreate(savedInstanceState);
        mAmap = mMapView.getMap();
        mAmapNavi = AMapNavi.getInstance(this);

        mLocationListener = new AMapLocationListener() {

            @Override
            public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
            }

            @Override
            public void onProviderEnabled(String arg0) {

            }

            @Override
            public void onProviderDisabled(String arg0) {

            }

            @Override
            public void onLocationChanged(Location arg0) {

            }

            @Override
            public void onLocationChanged(AMapLocation arg0) {
                // The && stops before getAMapException when the fix is null. Error code 0 means
                // success, and any other code only shows a message.
                if (arg0 != null
                        && arg0.getAMapException().getErrorCode() == GPSNO) {
                    mIsGetGPS = true;
                    // A successful fix replaces the start point, moves the own-position marker
                    // there and re-enters calculateRoute. Because mIsGetGPS is now true,
                    // calculateRoute takes the planning branch.
                    mStartPoint = new NaviLatLng(arg0.getLatitude(), arg0
                            .getLongitude());
                    mGPSMarker.setPosition(new LatLng(
                            mStartPoint.getLatitude(), mStartPoint
                                    .getLongitude()));
                    mStartPoints.clear();
                    mStartPoints.add(mStartPoint);
                    calculateRoute();
                } else {
                    Helper.showMsg(context, "定位出现异常");
                }
            }

        };

        // initView creates mGPSMarker and mRouteOverLay, which the location and navigation
        // listeners use, so it runs before any request is issued.
        initView();
        initData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // getAMapNaviListener returns one cached instance, so the object removed in onPause is the
        // same one added here.
        AMapNavi.getInstance(this).setAMapNaviListener(getAMapNaviListener());
        mAmapNavi.startGPS();
        TTSController.getInstance(this).startSpeaking();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        AMapNavi.getInstance(this).removeAMapNaviListener(
                getAMapNaviListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Either button records the method and starts a calculation. Since mIsGetGPS is normally
        // false at this point, the first effect is a location request, and planning follows when
        // the fix arrives.
        if (id == R.id.linear_drive) {
            mTravelMethod = DRIVER_NAVI_METHOD;
            calculateRoute();
        } else if (id == R.id.linear_walk) {
            mTravelMethod = WALK_NAVI_METHOD;
            calculateRoute();
        }
    }

    @Override
    protected void initView() {
        initTop(R.string.navigation, true, false, -1, false, -1);

        linearDriver = (LinearLayout) findViewById(R.id.linear_drive);
        linearDriver.setOnClickListener(this);
        linearWalk = (LinearLayout) findViewById(R.id.linear_walk);
        linearWalk.setOnClickListener(this);

        // The own-position marker starts without a position. The location listener places it on
        // each successful fix.
        mGPSMarker = mAmap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.
                fromBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.location_marker))));

        mRouteOverLay = new RouteOverLay(mAmap, null);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Without an intent, tenantId stays null and the StringBuilder in getCenter appends
            // the text "null" to the URL.
            tenantId = intent.getStringExtra("tenantId");
        }
        getCenter();
    }

    private void getCenter() {
        // Example: with tenantId 42, the URL is Configs.host followed by
        // ajax/deliveryCenter/detail/42.jhtml.
        String url = new StringBuilder().append(Configs.host)
                .append("ajax/deliveryCenter/detail/").append(tenantId)
                .append(".jhtml").toString();

        RequestDataTask task = new RequestDataTask(url, new BaseHandler() {

            @Override
            protected void handleSuccess(String data) {
                try {
                    // The response wraps the data in a content field that holds a JSON string, so
                    // it is parsed twice. Missing keys leave the earlier field values in place.
                    JSONObject jsonObject = new JSONObject(data);
                    if (jsonObject.has("content")) {
                        String content = jsonObject.getString("content");
                        JSONObject o = new JSONObject(content);
                        if (o.has("lng")) {
                            lng = o.getDouble("lng");
                        }
                        if (o.has("lat")) {
                            lat = o.getDouble("lat");
                        }

                        if (o.has("tenantName")) {
                            tenantName = o.getString("tenantName");
                        }
                    }

                    // A destination is set only when there is a name and both coordinates are
                    // non-zero. Otherwise no end point or marker is added, and the end list stays
                    // empty for later calculations.
                    if (!TextUtils.isEmpty(tenantName) && lat != 0.0
                            && lng != 0.0) {
                        mEndPoints.clear();
                        mEndPoint = new NaviLatLng(lat, lng);
                        mEndPoints.add(mEndPoint);

                        // Zoom level 14 centers the destination before any route exists.
                        mAmap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(lat, lng), 14));

                        // Hue 210 sets the colour of the default pin. The info window shows
                        // tenantName until a route is drawn.
                        tenantMarker = mAmap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory
                                        .defaultMarker(210.0F))
                                .title(tenantName));
                        tenantMarker.setPosition(new LatLng(lat, lng));
                        tenantMarker.showInfoWindow();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The failure and connect callbacks do nothing, so a failed request leaves the map
            // without a destination and shows no message.
            @Override
            protected void handleFail() {

            }

            @Override
            protected void handleConnect() {

            }
        });

        addRequest(task);
    }

    /**
     * 提示计算路线
     */
    private void calculateRoute() {
        // With no fix yet, this asks the "lbs" provider for a location with interval -1 and
        // distance 15. The listener then calls back into this method.
        if (mIsGetGPS == false) {
            mLocationManger = LocationManagerProxy.getInstance(this);
            mLocationManger.requestLocationData("lbs",
                    -1, 15, mLocationListener);
        } else {
            // Clearing the flag first means the next call, such as another button press, fetches a
            // fresh position before planning again.
            mIsGetGPS = false;
            // re only signals an immediate failure here. A drawn route comes later through
            // onCalculateRouteSuccess.
            int re = -1;
            switch (mTravelMethod) {
            case DRIVER_NAVI_METHOD:
                re = calculateDriverRoute();
                if (re == CALCULATEERROR) {
                    Helper.showMsg(context, "路线计算失败,检查参数情况");
                }
                break;
            case WALK_NAVI_METHOD:
                re = calculateWalkRoute();
                if (re == CALCULATEERROR) {
                    Helper.showMsg(context, "路线计算失败,检查参数情况");
                }
                break;
            }
        }

    }

    /**
     * 驾车路线规划
     */
    private int calculateDriverRoute() {
        // Passes null for waypoints and uses the strategy from getDriveMode. A false return maps
        // to CALCULATEERROR.
        boolean calculateSuccess = false;
        int strategy = getDriveMode();
        calculateSuccess = mAmapNavi.calculateDriveRoute(mStartPoints, mEndPoints,
                null, strategy);
        if (calculateSuccess) {
            return CALCULATESUCCESS;
        } else {
            return CALCULATEERROR;
        }
    }

    /**
     * 步行路线规划
     */
    private int calculateWalkRoute() {
        // Uses the single start and end points instead of the lists that the driving planner
        // takes.
        boolean isSuccess = mAmapNavi.calculateWalkRoute(mStartPoint, mEndPoint);
        if (isSuccess) {
            return CALCULATESUCCESS;
        } else {
            return CALCULATEERROR;
        }
    }

    /**
     * 获取设置的驾车策略
     *
     * @return 驾车 策略
     */
    private int getDriveMode() {
        // Always the SDK's default driving strategy.
        int calculateStyle = AMapNavi.DrivingDefault;
        return calculateStyle;
    }

    /**
     * Built once and cached so that onResume and onPause hand the SDK the same object. A new
     * instance on each call would never be removed.
     */
    private AMapNaviListener getAMapNaviListener() {
        if (mAmapNaviListener == null) {
            mAmapNaviListener = new AMapNaviListener() {

                @Override
                public void onTrafficStatusUpdate() {
                }

                @Override
                public void onStartNavi(int arg0) {
                }

                @Override
                public void onReCalculateRouteForYaw() {
                }

                @Override
                public void onReCalculateRouteForTrafficJam() {
                }

                @Override
                public void onLocationChange(AMapNaviLocation arg0) {
                }

                @Override
                public void onInitNaviSuccess() {

                }

                @Override
                public void onInitNaviFailure() {

                }

                @Override
                public void onGetNavigationText(int index, String text) {
                }

                @Override
                public void onEndEmulatorNavi() {

                }

                @Override
                public void onCalculateRouteSuccess() {
                    // Reads the planned path from the shared AMapNavi instance. With no path,
                    // nothing is drawn and no screen is opened.
                    AMapNaviPath naviPath = mAmapNavi.getNaviPath();
                    if (naviPath == null) {
                        return;
                    }
                    // 获取路径规划线路，显示到地图上
                    tenantMarker.hideInfoWindow();
                    // The existing overlay gets the new path, is added to the map and is zoomed so
                    // the whole route fits.
                    mRouteOverLay.setRouteInfo(naviPath);
                    mRouteOverLay.addToMap();
                    mRouteOverLay.zoomToSpan();

                    Intent intent = new Intent(NavigationActivity.this,
                            NaviCustomActivity.class);
                    // REORDER_TO_FRONT brings an existing NaviCustomActivity to the front instead
                    // of stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }

                @Override
                public void onCalculateRouteFailure(int arg0) {
                    Helper.showMsg(context, "路径规划出错");
                }

                @Override
                public void onArrivedWayPoint(int arg0) {
                }

                @Override
                public void onArriveDestination() {
                }

                @Override
                public void onGpsOpenStatus(boolean arg0) {
                }

                @Override
                public void onNaviInfoUpdated(AMapNaviInfo arg0) {
                }

                @Override
                public void onNaviInfoUpdate(NaviInfo arg0) {
                }
            };
        }
        return mAmapNaviListener;
    }
}
