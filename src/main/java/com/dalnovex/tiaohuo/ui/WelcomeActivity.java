/*
 * Splash screen that resets session state, gets a location fix, reports it to the server and then
 * opens HomeActivity, on first run going through a carousel of start pages. onCreate shows a
 * cached splash image or the bundled welcome asset, clears web and HTTP cookies, zeroes the cached
 * coordinates, arms a 10-second timeout and starts locating. A location fix, or a location failure
 * after 5 seconds, calls updateLocation. Its success handler stops the timer and either shows the
 * carousel or redirects; a failed request or an expired timer shows an exit/retry dialog. The
 * isAlert flag is shared by alert and redirectTo, so once one of them has acted the other does
 * nothing.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.navi.AMapNavi;
import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.LocationCache;
import com.dalnovex.tiaohuo.SplashCache;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.LocationHelper;
import com.dalnovex.tiaohuo.helper.TTSController;
import com.dalnovex.tiaohuo.helper.view.AlertHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.HttpClientUtil;
import com.dalnovex.tiaohuo.http.ImageUtil;
import com.dalnovex.tiaohuo.http.MD5;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.Resource;
import com.dalnovex.tiaohuo.model.User;
import com.dalnovex.tiaohuo.service.SplashService;
import com.dalnovex.tiaohuo.ui.fragment.WebFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity {
    private User user;
    private RequestDataTask task;
    private Timer timer;
    private LocationHelper locationHelper;
    private String nearByParam = "";
    /**
     * Start time of the current location attempt; startLocation resets it and the failure branch
     * measures the 5-second limit from it.
     */
    private long currTime = System.currentTimeMillis();
    private ImageView contentView;
    /**
     * Set by alert while its dialog is open and by redirectTo once it has navigated; cleared by
     * either dialog button and by any key press.
     */
    private boolean isAlert = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JPushInterface.setDebugMode(true);
        // JPush is initialised only when its push service reports stopped, and the alias is then
        // bound to the stored username if one exists.
        if (JPushInterface.isPushStopped(this)){
            JPushInterface.init (this);
            if (!TextUtils.isEmpty(UserManager.get().getUsername())){
                JPushInterface.setAlias(context, UserManager.get().getUsername(), null);
            }
        }

        contentView = new ImageView(this);
        contentView.setScaleType(ImageView.ScaleType.FIT_XY);

        // The cached splash file is shown only if its path is non-empty, the file exists and it
        // decodes to a bitmap; every other case falls back to the bundled "welcome" asset.
        String splash = SplashCache.get();
        if (!TextUtils.isEmpty(splash)) {
            File f = new File(splash);
            if (f.exists()) {
                Bitmap bm = null;
                try {
                    FileInputStream fis = new FileInputStream(f);
                    bm = BitmapFactory.decodeStream(fis);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (bm != null) {
                    contentView.setImageBitmap(bm);
                } else {
                    contentView.setImageBitmap(ImageUtil.getImageFromAssetsFile(this, Resource.res.get("welcome")));
                }
            } else {
                contentView.setImageBitmap(ImageUtil.getImageFromAssetsFile(this, Resource.res.get("welcome")));
            }
        } else {
            contentView.setImageBitmap(ImageUtil.getImageFromAssetsFile(this, Resource.res.get("welcome")));
        }

        setContentView(contentView);

        // WebView cookies and the shared HTTP cookie store are both cleared and the HTTP client
        // released; the success handler of the location update later saves the cookies it
        // receives.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        cookieSyncManager.sync();
        WebFragment.clearCookie(context);

        if (HttpClientUtil.cookieStore != null) {
            HttpClientUtil.cookieStore.clear();
        }
        HttpClientUtil.release();

        user = UserManager.get();

        // Zero marks the location as unknown: the retry button checks for 0 to decide between
        // locating again and resending the cached coordinates.
        LocationCache.setLat(0);
        LocationCache.setLng(0);

        // The timer is started before locating, so the 10-second limit covers both finding a fix
        // and the update request.
        startTimer();
        startLocation();
        TTSController ttsManager = TTSController.getInstance(this);//导航语音播报类
        ttsManager.init();
        AMapNavi.getInstance(this).setAMapNaviListener(ttsManager);
        Intent intent = new Intent(this, SplashService.class);
        startService(intent);
    }

    public void startLocation() {
        locationHelper = new LocationHelper();
        currTime = System.currentTimeMillis();
        // The Handler is created on the calling thread, which is the UI thread in both callers
        // (onCreate and the retry button), so these results arrive there.
        locationHelper.startLocation(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case LocationHelper.LOCATION_SUCCESS:
                        Log.d("lhs", "定位成功");
                        // The fix is read from LocationCache rather than from the message.
                        double lat = LocationCache.getLat();
                        double lng = LocationCache.getLng();
                        updateLocation(lat, lng);
                        try {
                            // Province and city are URL-encoded as UTF-8 and joined, the district
                            // is appended as is, then lng and lat, e.g.
                            // "areaName=<province><city><district>&lng=116.4&lat=39.9". If
                            // encoding throws, nearByParam keeps its previous value.
                            nearByParam = "areaName=" + URLEncoder.encode(LocationCache.getProvince(), "utf-8") + URLEncoder.encode(LocationCache.getCity(), "utf-8") + LocationCache.getDistrict() + "&lng=" + lng + "&lat=" + lat;
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        locationHelper.stopLocation();

                        break;
                    case LocationHelper.LOCATION_FAIL:
                        Log.d("lhs", "定位失败");
                        long now = System.currentTimeMillis();
                        // Failures are ignored until more than 5000 ms have passed since
                        // startLocation: with a start at t=0, a failure at 3000 ms is ignored,
                        // while one at 5200 ms stops locating and reports 0,0 so the flow still
                        // continues.
                        if (now - currTime > 5000L) {
                            Log.d("lhs", "定位超时");
                            locationHelper.stopLocation();
                            updateLocation(0, 0);
                        }
                        break;
                }
            }
        });
    }

    public void updateLocation(double lat, double lng) {
        Log.d("lhs", "更新经纬度");
        String url = Configs.host + "ajax/lbs/update.jhtml";
        // The request is kept in the task field so the timeout in startTimer can cancel it.
        task = new RequestDataTask(url, new BaseHandler() {
            @Override
            protected void handleFail() {
                Log.d("lhs", "更新经纬度失败");
                stopTimer();
                alert();
            }

            @Override
            protected void handleSuccess(String content) {
                Log.d("lhs", "更新经纬度成功");
                stopTimer();
                HttpClientUtil.saveCookie();
                // The carousel is shown only on first run and only when start-page assets exist;
                // otherwise this goes straight to HomeActivity.
                if (SplashCache.isFirst()) {
                    String[] files = Resource.getStartPages(context);
                    if(files==null||files.length==0){
                        redirectTo();
                    } else {
                        splash(files);
                    }
                } else {
                    redirectTo();
                }
            }

            @Override
            protected void handleConnect() {

            }
        });

        // The signature is the MD5 of lat, lng, username and a fixed salt joined in that order,
        // using Java's double text form (0 becomes "0.0"), so it must be built from the same
        // strings sent as parameters.
        String sign = MD5.Md5(String.valueOf(lat) + String.valueOf(lng) + user.getUsername() + "SIGN_SALT_PLACEHOLDER");
        task.setParam("lat", String.valueOf(lat));
        task.setParam("lng", String.valueOf(lng));
        task.setParam("username", user.getUsername());
        task.setParam("sign", sign);
        addRequest(task);
    }

    public void alert() {
        // Both an expired timer and a failed request call this method, and the flag lets only one
        // dialog show at a time.
        if (!isAlert) {
            isAlert = true;
            AlertHelper.getInstance().alert(context, "网络异常,请检查网络后重试", "退出", "重试", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertHelper.getInstance().cancel();
                    isAlert = false;
                    finish();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAlert = false;
                    AlertHelper.getInstance().cancel();
                    // A retry rearms the timeout, then locates again if either coordinate is still
                    // 0, otherwise resends the cached coordinates.
                    startTimer();
                    Log.d("lhs", "lat = " + LocationCache.getLat() + ",lng = " + LocationCache.getLng());
                    if (LocationCache.getLat() == 0 || LocationCache.getLng() == 0) {
                        startLocation();
                    } else {
                        updateLocation(LocationCache.getLat(), LocationCache.getLng());
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer and location keeps the timeout from raising a dialog, and location
        // from reporting, after the activity is gone.
        stopTimer();
        if (locationHelper != null) {
            locationHelper.stopLocation();
        }
        ProgressHelper.getInstance().cancel();
    }

    private void startTimer() {
        // Any earlier timer is cancelled first so that only one timeout is ever pending.
        if (timer != null) {
            stopTimer();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                //请求超时
                Log.d("lhs", "定时器到时间了");
                // TimerTask runs on the timer's own thread, so the pending request is cancelled
                // here and the dialog is posted to the UI thread.
                if(task!=null) {
                    task.cancel();
                }
                stopTimer();
                WelcomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alert();
                    }
                });
            }
        }, 10000);

    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Builds one dot per start page, with the first highlighted, and replaces the splash image
     * with the pager layout.
     */
    private void splash(String[] files) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_splash, null);
        LinearLayout linearDot = (LinearLayout)view.findViewById(R.id.linear_dot);
        dots = new ArrayList<ImageView>();
        for(int i=0;i<files.length;i++){
            ImageView img = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(4,4,4,4);
            img.setLayoutParams(lp);
            if(i==0){
                img.setImageResource(R.drawable.dot_selected);
            } else {
                img.setImageResource(R.drawable.dot_selected_grey);
            }
            dots.add(img);
            linearDot.addView(img);
        }
        TextView txvSkip = (TextView)view.findViewById(R.id.linear_start);
        txvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First run is marked done before redirecting, so the carousel is not shown on
                // later launches.
                SplashCache.setFirst();
                redirectTo();
            }
        });
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpage);
        SplashAdapter adapter = new SplashAdapter(files);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {

                // Only the dot whose index equals the selected page is highlighted; all others are
                // set grey.
                for(int i=0;i<dots.size();i++){
                    if(i==page){
                        dots.get(i).setImageResource(R.drawable.dot_selected);
                    } else {
                        dots.get(i).setImageResource(R.drawable.dot_selected_grey);
                    }
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {


            }

            @Override
            public void onPageScrollStateChanged(int state) {


            }
        });
        setContentView(view);
    }

    /**
     * Filled by splash() and read by the page-change listener to move the highlight.
     */
    private List<ImageView> dots;

    private class SplashAdapter extends PagerAdapter
    {

        List<ImageView> viewList = new ArrayList<ImageView>();

        private SplashAdapter(String[] files)
        {
            for(int i=0;i<files.length;i++){
                ImageView img = new ImageView(context);
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                img.setImageBitmap(ImageUtil.getImageFromAssetsFile(context, "resource/start/" + files[i]));
                if(i==files.length-1){
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SplashCache.setFirst();
                            redirectTo();
                        }
                    });
                }
                viewList.add(img);
            }
        }

        @Override
        public int getCount()
        {
            return viewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The view is removed from the container but kept in viewList, so instantiateItem can
            // add it again.
            container.removeView(viewList.get(position));
        }

        @Override
        public int getItemPosition(Object object)
        {
            return super.getItemPosition(object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            container.addView(viewList.get(position));
            return viewList.get(position);
        }
    }

    private void redirectTo() {
        // The flag stops a second call, such as tapping both skip and the last page, from starting
        // HomeActivity twice; nearByParam is empty if no fix was obtained.
        if (!isAlert) {
            isAlert = true;
            Log.d("lhs", "redirectTo nearByParam = " + nearByParam);
            Intent intent = new Intent();
            intent.setClass(this, HomeActivity.class);
            intent.putExtra("nearByParam", nearByParam);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press clears the flag before normal key handling.
        isAlert = false;
        return super.onKeyDown(keyCode, event);
    }

}
