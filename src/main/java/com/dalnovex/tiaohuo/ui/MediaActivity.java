/*
 * Shows a live camera picture for the user named in the launching intent and lets them switch
 * among that user's cameras. On create, a background runnable fetches a web address for the user,
 * then that user's camera list, filling the shared cameraList and posting message 10 or 11 to the
 * handler. The handler, created on the main thread, runs startVideo for message 10 and turns
 * stream callbacks from MediaManage into image, spinner and text updates. Horizontal swipes on the
 * image and picks in the drop-down list both change position and call startVideo, which first
 * stops a stream it has a handle for.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.adapter.ChannelListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnovex.lib.http.DspHttpClient;
import org.dalnovex.lib.http.VideoHttpClient;
import org.dalnovex.lib.media.MediaDataCallback;
import org.dalnovex.lib.media.MediaManage;
import org.dalnovex.lib.media.MediaUtil;
import org.dalnovex.lib.util.AppUtils;

/**
 * 门店实景调用监控画面界面
 */
public class MediaActivity extends BaseActivity implements View.OnClickListener{
	
	
	/**用户名*/
	private String username = "";
	/**密码*/
	private String pwd = "";
	/**videoHandle*/
	private long videoHandle = -1;
	/**头部左边返回*/
	private Button btnBack;
	/**头部 显示摄像头名称*/
	private TextView headText;
	/**头部 显示摄像头名称点击layout*/
	private RelativeLayout head_layout;
	/**播放显示图片*/
	private ImageView videoImg;
	/**数据加载progress*/
	private ProgressBar progress;
	/**提示信息内容*/
	private TextView text;
	/**视频调用对象*/
	private MediaManage mediaManage;
	/**
	 * Built in initData on the thread running onCreate, so every message it gets, including those
	 * sent from the stream callback and the camera-list thread, is handled on that thread.
	 */
	private Handler handler;
	/**
	 * Set by calculateSolution; popAwindow sizes and places the camera popup from screenWidth.
	 */
	private int screenWidth;
	private int screenHeight;
	/**摄像头列表listview*/
	private ListView channelListView;
	/**摄像头列表adapter*/
	private ChannelListAdapter adapter;
	/**摄像头列表layout布局*/
	private LinearLayout camera_layout;
	/**摄像头列表Popupwindow弹出显示view*/
	private View popuView;
	/**摄像头列表Popupwindow*/
	private PopupWindow  popuWin;
	/**指定index*/
	private int position = 0;
	/**存放摄像头信息*/
	private ArrayList<HashMap<String, String>> cameraList;
	/**存储域名地址*/
	private String webAddr = "";
	/**cameraId*/
	private String cameraId = "";
	private String cameraName = "";
	/**set in onDestroy, so a camera list that arrives later starts no stream*/
	private boolean destroyed = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media);
		initData();
		initView();
		//默认第一个位置
		this.position = 0;
		//启动摄像头列表线程
		new Thread(new GetCameraThread()).start();
		//计算界面
		calculateSolution();
	}
	
	/**
	 * 计算屏幕的高宽
	 */
	private void calculateSolution(){
	    DisplayMetrics dm = getResources().getDisplayMetrics();
	    screenWidth=dm.widthPixels;
	    screenHeight=dm.heightPixels - 50;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before stopVideo so that a message 10 still queued by the camera-list thread is
		// ignored by the handler instead of starting a new stream.
		destroyed = true;
		// stopVideo passes whatever videoHandle holds, which is still -1 if no stream was ever
		// started.
		this.stopVideo();
	}

	@Override
	protected void initData() {
		handler = new MeidaHandler();
		cameraList = new ArrayList<HashMap<String,String>>();
		Intent intent = getIntent();
		if(intent != null){
			AppUtils.write("username = " + username);
			// This extra is the name both HTTP lookups and mediaManage.start are called with.
			this.username = intent.getStringExtra("username");
		}
		mediaManage = MediaManage.getInstance();
	}

	@Override
	protected void initView() {
		btnBack = (Button) this.findViewById(R.id.head_back);
		btnBack.setOnClickListener(this);
		videoImg = (ImageView) this.findViewById(R.id.video_image);
		videoImg.setOnTouchListener(new OnVideoImageTouch());
		progress = (ProgressBar) this.findViewById(R.id.progress);
		text = (TextView) this.findViewById(R.id.load_text);
		
		camera_layout = (LinearLayout) this.findViewById(R.id.camera_layout);
		
		headText = (TextView) this.findViewById(R.id.head_name);
		headText.setOnClickListener(this);
		head_layout = (RelativeLayout) this.findViewById(R.id.head_layout);
	}
	
	/**
	 * videoImage的点击和滑动事件
	 *
	 */
	private class OnVideoImageTouch implements View.OnTouchListener{

		/**
		 * Raw X of the last ACTION_DOWN; raw coordinates are screen-relative, so the swipe
		 * distance does not depend on where the view sits.
		 */
		private int x;
		@Override
		public boolean onTouch(View arg0, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				x = (int) event.getRawX();
				break;
			case MotionEvent.ACTION_UP:
				int cx = (int) event.getRawX();
				// Only horizontal travel of more than 120 pixels counts as a swipe, and only once
				// cameras are loaded; a right swipe moves forward and a left swipe back, both
				// wrapping. Example: with 3 cameras at position 2, a 200-pixel right swipe gives
				// position 3, which wraps to 0.
				if(Math.abs(cx - x) > 120 && cameraList.size() > 0){
					if((cx-x) > 0){
						position ++;
						if(position == cameraList.size()){
							position = 0;
						}
					}else{
						position --;
						if(position < 0){
							position = cameraList.size() - 1;
						}
					}
					startVideo();
				}
				break;
			}
			// Returning true consumes ACTION_DOWN, which is what makes the view receive the
			// matching ACTION_UP.
			return true;
		}
		
	}
	
	/**
	 * 开始视频调用
	 */
	private void startVideo() {
		// A map lacks cameraId or cameraName when the server omitted them, and get then returns
		// null.
		cameraId = cameraList.get(position).get("cameraId");
		cameraName = cameraList.get(position).get("cameraName");
		headText.setText(cameraName);
		// A stream with a handle is stopped before the next one starts, so only one is meant to
		// run at a time.
		if (videoHandle != -1) {
			stopVideo();
		}
		String inuse = cameraList.get(position).get("active");
		// A missing status counts as 0, and a status that is not an integer makes parseInt throw;
		// only a value above 0 starts the stream, anything else shows the offline text through the
		// handler.
		int active = inuse == null ? 0 : Integer.parseInt(inuse);
		if (active > 0) {
			// MediaManage reports frames and status through the media callback below; the returned
			// handle is what stopVideo later passes to stop.
			videoHandle = mediaManage.start(username, cameraId, media);
		}else{
			handler.sendEmptyMessage(MediaUtil.VIDEO_DOWNLINE);
		}
	}

	private void stopVideo() {
		mediaManage.stop(videoHandle);
	}
	
	/**
	 * Each callback only wraps its data in a Message for the handler, which does all view updates
	 * on the main thread.
	 */
	private MediaDataCallback media = new MediaDataCallback() {

		@Override
		public void onShow(Bitmap bm) {
			// 显示数据流调用镜头
			Message videoMsg = new Message();
			videoMsg.what = MediaUtil.VIDEO_PLAY;
			videoMsg.obj = bm;
			handler.sendMessage(videoMsg);
		}

		@Override
		public void onMessage(int id, String msg) {
			// 消息回调
			Message message = new Message();
			// The id from MediaManage becomes the handler's what directly, so only ids matching a
			// case in MeidaHandler change the screen.
			message.what = id;
			message.obj = msg;
			handler.sendMessage(message);
		}

		@Override
		public void onData(byte[] data, int length) {
			// 数据流回调
		}

	};
	
	/**
	 * Runs off the main thread and makes two HTTP calls in sequence, the second depending on the
	 * address found by the first.
	 */
	private class GetCameraThread implements Runnable{

		@Override
		public void run() {
			String result = DspHttpClient.getInstance().getAddress(username);
		    // A null or blank response, or one without webAddress, leaves webAddr empty; the
		    // thread then ends without posting any message, so the screen keeps its initial state.
		    if(result != null && !result.trim().equals("")){
				try {
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject.has("webAddress")){
						webAddr = jsonObject.getString("webAddress");
						Log.d("lhs", "webAddress = " + webAddr);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	if(!webAddr.trim().equals("")){
		    		// The address is set on the shared VideoHttpClient before getCamerasByUsername
		    		// is called.
		    		VideoHttpClient.getInstance().setAddr(webAddr);
					//获取摄像头
					result = VideoHttpClient.getInstance().getCamerasByUsername(username);
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Expects a child field holding a JSON array; each element becomes a map
						// with cameraId, cameraName and active (copied from status), and any
						// absent field is simply left out of the map.
						if(jsonObject.has("child")){
							String re = jsonObject.getString("child");
							JSONArray jsonArray = new JSONArray(re);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject o = jsonArray.getJSONObject(i);
								HashMap<String, String> map = new HashMap<String, String>();
								if(o.has("cameraId")){
									map.put("cameraId",o.getString("cameraId"));
								}
								if(o.has("cameraName")){
									map.put("cameraName",o.getString("cameraName"));
								}
								if(o.has("status")){
									map.put("active",o.getString("status"));//0=未激活
								}
								cameraList.add(map);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A JSON error part-way leaves the cameras added so far, which still count
					// here; 10 makes the handler start the camera at position 0, 11 shows the
					// no-camera text.
					if(cameraList != null && cameraList.size() > 0){
						handler.sendEmptyMessage(10);//有摄像头
					}else{
						handler.sendEmptyMessage(11);//没有摄像头
					}
		    	}
		    }
		}
		
	}
	
	private class MeidaHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			//case 0,2,3 显示提示信息
			case MediaUtil.VIDEO_START:
				String startText = (String) msg.obj;
				videoImg.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				text.setText(startText);
				break;
			// Like VIDEO_START, this keeps the spinner visible. VIDEO_MAX_CONNECT_TIME shows text only.
			case MediaUtil.VIDEO_RECONNECT:
				String reconnectText = (String) msg.obj;
				videoImg.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				text.setText(reconnectText);
				break;
			case MediaUtil.VIDEO_MAX_CONNECT_TIME:
				String failText = (String) msg.obj;
				videoImg.setVisibility(View.GONE);
				progress.setVisibility(View.INVISIBLE);
				text.setVisibility(View.VISIBLE);
				text.setText(failText);
				break;
			//case 4 获取视频图片
			case MediaUtil.VIDEO_PLAY:
				// Each frame replaces the image and hides the spinner and text.
				Bitmap bm = (Bitmap) msg.obj;
				videoImg.setVisibility(View.VISIBLE);
				videoImg.setImageBitmap(bm);
				progress.setVisibility(View.GONE);
				text.setVisibility(View.GONE);
				break;
			//case 6 摄像头离线
			case MediaUtil.VIDEO_DOWNLINE:
				videoImg.setVisibility(View.GONE);
				progress.setVisibility(View.INVISIBLE);
				text.setVisibility(View.VISIBLE);
				text.setText("摄像头已离线");
				break;
			//case 10 开启摄像头
			case 10:
				if (!destroyed) {
					startVideo();
				}
				break;
			//case 11 店铺未安装摄像头无法实景查看	
			case 11:
				videoImg.setVisibility(View.GONE);
				progress.setVisibility(View.INVISIBLE);
				text.setVisibility(View.VISIBLE);
				text.setText("店铺未安装摄像头，无法查看店铺实景");
				break;
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.head_name) {
			//下拉显示摄像头列表
			popAwindow(head_layout);
		} else if (viewId == R.id.head_back) {
			finish();
		}
	}
	
	/**
	 * 显示下拉选择摄像头列表
	 * @param parent
	 */
	private void popAwindow(View parent) {
		// The popup, its list and the item listener are built on the first tap only; later taps
		// reuse them.
		if (popuWin == null) {
			popuView = LayoutInflater.from(this).inflate(R.layout.activity_media_channel_list, null); 
			channelListView = (ListView) popuView.findViewById(R.id.channellists);
			adapter = new ChannelListAdapter(this);
			adapter.setData(cameraList);
			channelListView.setAdapter(adapter);
			popuWin = new PopupWindow(popuView, screenWidth/2, (int)((screenWidth/2)*1.2), true);
			channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
					// Picking the camera already showing only closes the popup; otherwise position
					// jumps to the pick and the stream restarts.
					String selcameraid = cameraList.get(index).get("cameraId").toString();
					if(cameraId.equals(selcameraid)){
						popuWin.dismiss();
					}
					else{
						position = index;
						startVideo();
						popuWin.dismiss();
					}

				}
			});
		}
		popuWin.setBackgroundDrawable(new BitmapDrawable());
		popuWin.setFocusable(true);
		// Opens below the header shifted right by a quarter screen, which centres the half-width
		// popup: on a 1080-pixel screen it is 540 wide and offset 270.
		popuWin.showAsDropDown(parent, screenWidth/4, 0);
		popuWin.setOutsideTouchable(true);
		popuWin.update();
		// The list is handed to the adapter and reattached each time the popup opens, so the rows
		// follow the current cameraList even if it filled after the first tap.
		adapter.setData(cameraList);
		channelListView.setAdapter(adapter);
	
	}
}
