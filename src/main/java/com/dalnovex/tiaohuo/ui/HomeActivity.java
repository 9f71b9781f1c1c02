/*
 * Hosts the bottom tab bar and swaps one content container between a shared web page fragment and
 * a profile fragment. Tab clicks, received broadcasts and returned activity results all lead into
 * select or loadOtherWeb. Both reuse the WebFragment found by its tag and point it at a server
 * page built from Configs.host. On creation the activity reads the current user and fetches order
 * and message counts for the fifth tab's badge. It also signs into the chat service and, when a
 * username exists, runs a two-step server login: fetch a code, then send hashed credentials built
 * from it. The receiver is registered in onResume and unregistered in onPause, so broadcasts only
 * reach the screen while it is resumed.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.UserInfo;

import com.amap.api.navi.AMapNavi;
import com.bravetec.lib.R;
import com.umeng.update.UmengUpdateAgent;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.ExBase64;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.Logger;
import com.dalnovex.tiaohuo.helper.PhoneHelper;
import com.dalnovex.tiaohuo.helper.TTSController;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.AlertHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.HttpClientUtil;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.http.MD5;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.CartResult;
import com.dalnovex.tiaohuo.model.Resource;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.model.User;
import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;
import com.dalnovex.tiaohuo.ui.fragment.MineFragment;
import com.dalnovex.tiaohuo.ui.fragment.WebFragment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 首页导航
 * 
 */
public class HomeActivity extends BaseActivity implements WebFragment.OnWebCallBack {

	/**
	 * True until the first page is chosen. onStart uses it to decide what opens first, and
	 * select(1) uses it to append the username to the home URL on that first load only, then
	 * clears it.
	 */
	private boolean isFirst = true;

	/** UI **/
	// 首页
	private LinearLayout linearFirst;
	// 分类
	private LinearLayout linearSecond;
	// 就近
	private LinearLayout linearThird;
	// 购物车
	private LinearLayout linearFour;

	/**
	 * Fifth tab, which select(5) fills with MineFragment rather than a web page.
	 */
	private LinearLayout linearFive;
	// tabImage
	private ImageView imgFirst;
	private ImageView imgSecond;
	private ImageView imgThird;
	private ImageView imgFour;
	private ImageView imgFive;
	// tabText
	private TextView txvFirst;
	private TextView txvSecond;
	private TextView txvThird;
	private TextView txvFour;
	private TextView txvFive;
	// tab数量角标
	private TextView txvFirstCount;
	private TextView txvSecondCount;
	private TextView txvThirdCount;
	private TextView txvFourCount;
	/**
	 * Badge on the fifth tab. updateOrderCount or updateMsgCount shows it when either count is
	 * positive, and it is hidden when that tab is selected.
	 */
	private TextView txvFiveCount;

	/**
	 * Snapshot of UserManager.get() taken in initData and read by select(1); the other methods
	 * call UserManager.get() afresh.
	 */
	private User user;

	/** DATA **/
	private String nearByParam = "";

	// 当前fragment索引
	private int currIndex = 1;

	/** 消息提醒 **/
	private String notifyUrl = "";

	/**
	 * Replaced by a new instance on every onResume and unregistered in onPause, so each resumed
	 * period has its own registration.
	 */
	MyBroadcastReceiver receiver;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// Views must be bound before initData, because its request callbacks and select touch the
		// tab views.
		initView();
		//检测更新
		UmengUpdateAgent.update(this);
		// 不限于wifi环境下检测更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// 初始化数据
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// receiver stays null until onResume has registered one, so a pause before any
		// registration skips the unregister call.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister call in onPause.
		initBroadCast();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// Stored as well as loaded, because onStart also reads notifyUrl while isFirst is
			// still true.
			notifyUrl = intent.getStringExtra("url");
			loadOtherWeb(notifyUrl);
			String msgId = intent.getStringExtra("msgId");
			// A non-empty msgId is passed to ChatHelper.setReadById; an absent or empty one is
			// skipped.
			if (!TextUtils.isEmpty(msgId)) {
				ChatHelper.setReadById(msgId);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Maps each tab container id to its index 1 to 5 for select; any other id is ignored.
		int id = v.getId();
		if (id == R.id.linear_first) {
			select(1);
		} else if (id == R.id.linear_second) {
			select(2);
		} else if (id == R.id.linear_third) {
			select(3);
		} else if (id == R.id.linear_four) {
			select(4);
		} else if (id == R.id.linear_five) {
			select(5);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs only until the first page is chosen. A URL from the launching intent wins;
		// otherwise the first tab is clicked, which goes through onClick to select(1), and select
		// clears isFirst there.
		if (isFirst) {
			if (!TextUtils.isEmpty(notifyUrl)) {
				loadOtherWeb(notifyUrl);
				isFirst = false;
			} else {
				linearFirst.performClick();
			}
		}
	}

	/**
	 * 初始化tab
	 */
	@Override
	protected void initView() {

		linearFirst = (LinearLayout) findViewById(R.id.linear_first);
		linearSecond = (LinearLayout) findViewById(R.id.linear_second);
		linearThird = (LinearLayout) findViewById(R.id.linear_third);
		linearFour = (LinearLayout) findViewById(R.id.linear_four);
		linearFive = (LinearLayout) findViewById(R.id.linear_five);
		// Every tab container sends its clicks to this activity's onClick.
		linearFirst.setOnClickListener(this);
		linearSecond.setOnClickListener(this);
		linearThird.setOnClickListener(this);
		linearFour.setOnClickListener(this);
		linearFive.setOnClickListener(this);

		imgFirst = (ImageView) findViewById(R.id.img_first);
		imgSecond = (ImageView) findViewById(R.id.img_second);
		imgThird = (ImageView) findViewById(R.id.img_third);
		imgFour = (ImageView) findViewById(R.id.img_four);
		imgFive = (ImageView) findViewById(R.id.img_five);

		txvFirst = (TextView) findViewById(R.id.txv_first);
		txvSecond = (TextView) findViewById(R.id.txv_second);
		txvThird = (TextView) findViewById(R.id.txv_third);
		txvFour = (TextView) findViewById(R.id.txv_four);
		txvFive = (TextView) findViewById(R.id.txv_five);

		txvFirstCount = (TextView) findViewById(R.id.txv_first_count);
		txvSecondCount = (TextView) findViewById(R.id.txv_second_count);
		txvThirdCount = (TextView) findViewById(R.id.txv_third_count);
		txvFourCount = (TextView) findViewById(R.id.txv_four_count);
		txvFiveCount = (TextView) findViewById(R.id.txv_five_count);

		// Badges start hidden; updateCart, updateOrderCount and updateMsgCount reveal them.
		txvFirstCount.setVisibility(View.INVISIBLE);
		txvSecondCount.setVisibility(View.INVISIBLE);
		txvThirdCount.setVisibility(View.INVISIBLE);
		txvFourCount.setVisibility(View.INVISIBLE);
		txvFiveCount.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initData() {
		user = UserManager.get();
		// nearByParam is a query string that select(3) appends after '?', and notifyUrl is the
		// page onStart opens first.
		nearByParam = getIntent().getStringExtra("nearByParam");
		notifyUrl = getIntent().getStringExtra("url");

		// Both count requests send the username, and either result can only make the fifth tab's
		// badge visible.
		getOrderCount();
		getMsgCount();
		IMlogin();
		// The server login runs only with a non-empty username; IMlogin makes the same check
		// itself.
		if (!TextUtils.isEmpty(UserManager.get().getUsername())) {
			// 登录注册
			UserLogin();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 下面切换
	 * 
	 * @param index
	 */
	public void select(int index) {
		// currIndex lets updateCart skip the badge while the cart tab is showing.
		currIndex = index;
		// Every tab is reset to its normal icon and colour first, so afterwards only the chosen
		// tab shows focus.
		imgFirst.setImageResource(R.drawable.footer_first);
		imgSecond.setImageResource(R.drawable.footer_category);
		imgThird.setImageResource(R.drawable.footer_nearby);
		imgFour.setImageResource(R.drawable.footer_cart);
		imgFive.setImageResource(R.drawable.footer_mine);

		txvFirst.setTextColor(getResources().getColor(R.color.foot_normal));
		txvSecond.setTextColor(getResources().getColor(R.color.foot_normal));
		txvThird.setTextColor(getResources().getColor(R.color.foot_normal));
		txvFour.setTextColor(getResources().getColor(R.color.foot_normal));
		txvFive.setTextColor(getResources().getColor(R.color.foot_normal));

		// Tabs 1 to 4 all reuse the one fragment tagged WebFragment.TAG and only load a different
		// URL into it; tab 5 swaps in MineFragment under its own tag. An index outside 1 to 5
		// leaves every tab unfocused and the container unchanged.
		switch (index) {
		case 1:
			String homeUrl = "";
			if (isFirst) {
				// Example: on the first home load for username u, the URL is Configs.host +
				// "wap/index.jhtml?username=u"; later loads drop the query.
				if (user != null && !ValidateHelper.isEmpty(user.getUsername())) {
					homeUrl = Configs.host + "wap/index.jhtml" + "?" + "username=" + user.getUsername();
				} else {
					homeUrl = Configs.host + "wap/index.jhtml";

				}
				isFirst = false;
			} else {
				homeUrl = Configs.host + "wap/index.jhtml";
			}
			WebFragment homeFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
			// A newly created fragment gets this activity as its callback; a fragment found by its
			// tag is reused as it is.
			if (homeFragment == null) {
				homeFragment = new WebFragment();
				homeFragment.setCallback(this);
			}
			Helper.changeFragment(this, R.id.container, homeFragment, WebFragment.TAG, false);
			homeFragment.loadUrl(homeUrl);
			imgFirst.setImageResource(R.drawable.footer_first_focus);
			txvFirst.setTextColor(getResources().getColor(R.color.foot_focus));
			break;
		case 2:
			String classifyUrl = Configs.host + "wap/productCategory/index.jhtml";
			WebFragment classifyFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
			if (classifyFragment == null) {
				classifyFragment = new WebFragment();
				classifyFragment.setCallback(this);
			}
			Helper.changeFragment(this, R.id.container, classifyFragment, WebFragment.TAG, false);
			classifyFragment.loadUrl(classifyUrl);
			imgSecond.setImageResource(R.drawable.footer_category_focus);
			txvSecond.setTextColor(getResources().getColor(R.color.foot_focus));
			break;
		case 3:
			String nearbyUrl = "";
			// Example: with nearByParam "a=1" the page becomes wap/delivery/list.jhtml?a=1 under
			// Configs.host. When ValidateHelper.isEmpty reports the value empty, the bare list
			// page is loaded.
			if (!ValidateHelper.isEmpty(nearByParam)) {
				nearbyUrl = Configs.host + "wap/delivery/list.jhtml" + "?" + nearByParam;
			} else {
				nearbyUrl = Configs.host + "wap/delivery/list.jhtml";
			}

			WebFragment nearFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
			if (nearFragment == null) {
				nearFragment = new WebFragment();
				nearFragment.setCallback(this);
			}
			Helper.changeFragment(this, R.id.container, nearFragment, WebFragment.TAG, false);
			nearFragment.loadUrl(nearbyUrl);
			imgThird.setImageResource(R.drawable.footer_nearby_focus);
			txvThird.setTextColor(getResources().getColor(R.color.foot_focus));
			break;
		case 4:
			String catUrl = Configs.host + "wap/cart/list.jhtml";
			WebFragment cartFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
			if (cartFragment == null) {
				cartFragment = new WebFragment();
				cartFragment.setCallback(this);
			}
			Helper.changeFragment(this, R.id.container, cartFragment, WebFragment.TAG, false);
			cartFragment.loadUrl(catUrl);
			imgFour.setImageResource(R.drawable.footer_cart_focus);
			txvFour.setTextColor(getResources().getColor(R.color.foot_focus));
			// Opening the cart hides its badge, and updateCart will not show it again while
			// currIndex is 4.
			txvFourCount.setVisibility(View.INVISIBLE);
			break;
		case 5:
			MineFragment mineFragment = (MineFragment) getSupportFragmentManager().findFragmentByTag(MineFragment.TAG);
			if (mineFragment == null) {
				mineFragment = new MineFragment();
			}
			Helper.changeFragment(this, R.id.container, mineFragment, MineFragment.TAG, false);
			imgFive.setImageResource(R.drawable.footer_mine_focus);
			txvFive.setTextColor(getResources().getColor(R.color.foot_focus));
			// Opening this tab hides the badge set by the order and message counts.
			txvFiveCount.setVisibility(View.INVISIBLE);
			break;
		}
	}

	/**
	 * 跳转
	 * 
	 * @param url
	 */
	public void loadOtherWeb(String url) {
		// Loads any URL into the shared web fragment without changing the tab highlight or
		// currIndex, so the previously selected tab still looks active.
		WebFragment webFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
		if (webFragment == null) {
			webFragment = new WebFragment();
			webFragment.setCallback(this);
		}
		Helper.changeFragment(this, R.id.container, webFragment, WebFragment.TAG, false);
		webFragment.loadUrl(url);
	}

	/**
	 * 更新购物车
	 */
	public void updateCart(String count) {
		// While the cart tab is open the count is dropped rather than shown. Otherwise the raw
		// count string, for example "3", becomes the badge text.
		if (currIndex != 4) {
			txvFourCount.setText(count);
			txvFourCount.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取购物车
	 */
	public void getCart() {
		String url = Configs.host + "ajax/cart/get_cart_count.jhtml";
		// POST with no parameters. The badge changes only when the server answers with type
		// success and a positive count. The failure and connect callbacks are empty, so errors
		// leave the badge as it was.
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				CartResult result = CartResult.parse(data);
				if (result.getType().equals("success")) {
					int count = result.getCount();
					if (count > 0) {
						updateCart(String.valueOf(count));
					}
				}
			}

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
	 * 订单统计
	 */
	private void getOrderCount() {
		String url = Configs.host + "ajax/order/get_order_count.jhtml";
		// Same response shape as the cart count and parsed with CartResult; only a positive count
		// reaches updateOrderCount.
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.GET, url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				CartResult result = CartResult.parse(data);
				if (result.getType().equals("success")) {
					int count = result.getCount();
					if (count > 0) {
						updateOrderCount(String.valueOf(count));
					}
				}
			}

			@Override
			protected void handleFail() {
			}

			@Override
			protected void handleConnect() {
			}
		});
		task.setParam("username", UserManager.get().getUsername());
		addRequest(task);
	}

	private void updateOrderCount(String count) {
		// The count arrives as the decimal string of a positive int, so parseInt recovers it. The
		// number is never displayed; it only makes the badge visible.
		if(Integer.parseInt(count) > 0){
			txvFiveCount.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 消息统计
	 */
	private void getMsgCount() {
		String url = Configs.host + "ajax/message/get_message_count.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.GET, url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				CartResult result = CartResult.parse(data);
				if (result.getType().equals("success")) {
					int count = result.getCount();
					if (count > 0) {
						updateMsgCount(String.valueOf(count));
					}
				}
			}

			@Override
			protected void handleFail() {
			}

			@Override
			protected void handleConnect() {
			}
		});
		task.setParam("username", UserManager.get().getUsername());
		addRequest(task);
	}

	private void updateMsgCount(String count) {
		// Shares the fifth tab's badge with updateOrderCount, so either positive count shows it
		// and neither method hides it.
		if(Integer.parseInt(count) > 0){
			txvFiveCount.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never navigates inside the web page here: it always opens the quit dialog and
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitApp();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 退出应用
	 */
	public void quitApp() {
		// The dialog message is the quitApp string followed by the app name from Resource.res.
		String quitMsg = getResources().getString(R.string.quitApp) + Resource.res.get("app_name");
		// The first listener only closes the dialog. The second also marks the user logged out,
		// hides the cart badge, releases the navigation engine, stops speech before destroying its
		// controller, and finishes the activity.
		AlertHelper.getInstance().alert(context, quitMsg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertHelper.getInstance().cancel();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertHelper.getInstance().cancel();
				setLogin(false);
				clearCart();
				AMapNavi.getInstance(HomeActivity.this).destroy();
				TTSController.getInstance(HomeActivity.this).stopSpeaking();
				TTSController.getInstance(HomeActivity.this).destroy();
				finish();
			}
		});
	}

	/** 清空购物车数量 **/
	public void clearCart() {
		// Uses GONE here, whereas every other place that hides a badge uses INVISIBLE.
		txvFourCount.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(String.valueOf(requestCode) + "///" + resultCode);
		// Request code 0 redirects whatever the result code, so a cancelled result still calls
		// rediectWeb. With RESULT_OK, the branch below then also marks the login and refreshes the
		// cart after that redirect.
		if(requestCode == 0){
			rediectWeb();
		}
		if (resultCode == RESULT_OK) {
			// Code 10 passes data to handlePayReult, and 1 logs in and refreshes the cart before
			// rediectView. Code 2 opens the url extra, 3 appends the id extra to redirectUrl as
			// receiverId before redirecting, and 4 starts a chat with args. Example for 3: id 7
			// turns redirectUrl X into X?receiverId=7.
			if (requestCode == 10) {
				handlePayReult(data);
			} else if (requestCode == 0) {
				setLogin(true);
				getCart();
			} else if (requestCode == 1) {
				setLogin(true);
				getCart();
				rediectView();
			} else if (requestCode == 2) {
				String url = data.getStringExtra("url");
				loadOtherWeb(url);
			} else if (requestCode == 3) {
				String id = data.getStringExtra("id");
				redirectUrl += "?receiverId=" + id;
				rediectWeb();
			} else if (requestCode == 4) {
				startChat(args);
			}
		}
	}

	/** 初始化广播 **/
	private void initBroadCast() {
		receiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(Configs.BROADCAST_WEB);
		// Listens only for the Configs.BROADCAST_WEB action; priority 5 sets its place among
		// receivers of an ordered broadcast.
		intentFilter.setPriority(5);
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * 广播
	 * 
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// The type extra picks the action. addCart puts the count extra on the cart badge;
				// listCart, appback and nearTenantList switch to tabs 4, 5 and 3; reOpen reloads
				// the web fragment's current URL.
				String type = extras.getString("type");
				if (type.equals("addCart")) {
					String count = extras.getString("count");
					updateCart(count);
				} else if (type.equals("listCart")) {
					select(4);
				} else if (type.equals("appback")) {
					select(5);
				} else if (type.equals("nearTenantList")) {
					select(3);
				} else if (type.equals("reOpen")) {
					WebFragment webFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
					if (webFragment != null) {
						String url = webFragment.getCurrUrl();
						webFragment.loadUrl(url);
					}
				}
			}
			// Aborts every broadcast this receiver gets, including one with no extras, so
			// lower-priority receivers of an ordered broadcast do not receive it.
			abortBroadcast();
		}
	}

	/*******************************************************
	 *******************************************************
	 * 极光即时通讯
	 *******************************************************
	 *******************************************************/
	/** 即时通讯登录 **/
	private void IMlogin() {
		// isLogin is cleared first so that it becomes true only after a successful login here.
		// Without a user or username, the method returns with it still false.
		ChatHelper.isLogin = false;
		if (UserManager.get() == null || TextUtils.isEmpty(UserManager.get().getUsername())) {
			return;
		}
		// The handler receives the login result, where what 0 means success. On success, the
		// cached avatar and the display name, when present, are pushed to the chat profile; any
		// other code leaves isLogin false.
		ChatHelper.login(UserManager.get().getUsername(), ChatHelper.IM_PASSWORD, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					ChatHelper.isLogin = true;

					// 判断用户是否有头像，有则更新自己头像
					if (!TextUtils.isEmpty(UserManager.get().getHeadImg())) {
						// Only a head image file already in the image cache is uploaded; a null
						// file skips the avatar update.
						File avatar = ImageManager.from(context).getCacheFile(UserManager.get().getHeadImg());
						if (avatar != null) {
							// 更新头像
							JMessageClient.updateUserAvatar(avatar, null);
						}
					}

					// 判断用户是否有昵称
					if (!TextUtils.isEmpty(UserManager.get().getName())) {
						UserInfo myUserInfo = JMessageClient.getMyInfo();
						myUserInfo.setNickname(UserManager.get().getName());
						JMessageClient.updateMyInfo(UserInfo.Field.nickname, myUserInfo, null);
					}
					break;
				default:
					break;
				}
			}
		});
	}

	/*******************************************************
	 *******************************************************
	 * 登录注册
	 *******************************************************
	 *******************************************************/
	/** 获取验证码 **/
	private void UserLogin() {
		// First step of the server login: the response body is taken as a code and passed straight
		// to login.
		String url = Configs.uic + "sso/auth-get.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				// 进行登录
				login(data);

			}

			@Override
			protected void handleFail() {
			}

			@Override
			protected void handleConnect() {
			}
		});
		addRequest(task);
	}

	/** 用户登录 **/
	private void login(String code) {
		String url = Configs.uic + "sso/user-login.jhtml";
		Map<String, String> params = new HashMap<>();
		params.put("username", UserManager.get().getUsername());
		// password is the MD5 of (MD5 of device uuid plus username) followed by the code and a
		// fixed string, so it changes with each code. The mac and mobile parameters carry the uuid
		// and the username Base64-encoded.
		params.put("password", MD5.Md5(MD5.Md5(PhoneHelper.getUuid(context) + UserManager.get().getUsername()) + code + "YOUR_LOGIN_SALT"));
		params.put("mac", ExBase64.encodeBytes(PhoneHelper.getUuid(context).getBytes()));
		params.put("mobile", ExBase64.encodeBytes(UserManager.get().getUsername().getBytes()));
		params.put("type", "mac");

		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.GET, url, params, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				Status status = Status.parse(data);
				// On success the activity records the login. Cookies are saved whatever the status
				// type, and a non-success status leaves the login state unchanged.
				if (status.getType().equals("success")) {
					setLogin(true);
				} else {
					ValidateHelper.isEmpty(status.getContent());
				}
				HttpClientUtil.saveCookie();
			}

			@Override
			protected void handleFail() {
				// On a failed request, any progress dialog is cancelled and a message asks the
				// user to check the network connection.
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "登录失败，请检查您的网络连接");
			}

			@Override
			protected void handleConnect() {
			}
		});
		addRequest(task);
	}

}
