/*
 * Shows the member page: a header with name, rank, balance and avatar, badges for unread messages
 * and open orders, and entries that open other screens through the hosting HomeActivity. On each
 * resume it reloads the stored user and, when logged in, fetches profile data from one endpoint
 * and account figures from a second. It merges the two into the user, saves it and redraws the
 * header. Entry clicks are gated on login: a click made while logged out is remembered, login is
 * started, and rediectTo later replays that click. The user field is shared by the network
 * callbacks, the click handlers and logout, which sets it to null.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.UserInfo;

import com.google.gson.Gson;
import com.bravetec.lib.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.dalnovex.tiaohuo.AllUser;
import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.Logger;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.HttpClientUtil;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.CartResult;
import com.dalnovex.tiaohuo.model.Resource;
import com.dalnovex.tiaohuo.model.User;
import com.dalnovex.tiaohuo.model.UserInfoResult;
import com.dalnovex.tiaohuo.ui.DepositActivity;
import com.dalnovex.tiaohuo.ui.HomeActivity;
import com.dalnovex.tiaohuo.ui.chat.activity.ConversationListActivity;
import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;

import java.io.File;

public class MineFragment extends BaseFragment{
	
	public static final String TAG = MineFragment.class.getSimpleName();
	private ImageView userImageIv = null;
	
	private ImageView memberInfoIv = null;
	
	private TextView userInfoTv = null;
	
	private LinearLayout vipLl = null;
	
	private LinearLayout acctChargeLl = null;
	
	private LinearLayout acctDepositeLl = null;
	
	private LinearLayout ordersLl = null;
	
	private LinearLayout messagesLl = null;
	
	private LinearLayout acctDetailLl = null;
	
	private LinearLayout banksLl = null;
	
	private Button logoutBtn = null;
	
	private LinearLayout sacnLl = null;
	
	private LinearLayout linearAddress, linearFavorite;
	
	private LinearLayout linearStore;
	
	private LinearLayout linearExtension;
	
	private LinearLayout checkUpdateLl = null;
	/**
	 * Entry clicked while logged out, kept so rediectTo can replay it after login; cleared once
	 * replayed.
	 */
	private View redirectView = null;
	
	/**
	 * Badges over the messages and orders entries; each is hidden while its count is zero or less.
	 */
	private TextView txvMsgCount;
	private TextView txvOrderCount;
	
	/**
	 * Current member: reloaded from UserManager on resume, replaced by the profile response,
	 * merged with account figures, and set to null by logout.
	 */
	private User user=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mine, container, false);
		// Views must be bound here, before onResume writes the header and badges into them.
		initView(view);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Assumes the host is HomeActivity; the cast fails in any other activity.
		HomeActivity activity = (HomeActivity)getActivity();
		user = UserManager.get();
		if(activity.isLogin()){
			// Starts the chained fetch getUserInfo then getOtherInfo; initData right after draws
			// the cached user at once and runs again when the second response has been merged.
			getUserInfo(user.getUsername());
			initData();
		}
		
		// Checked apart from the login flag, so a stored username alone is enough to request the
		// order badge.
		if(!TextUtils.isEmpty(user.getUsername())){
			getOrderCount();
		}
		
		// The message badge sums the chat and system unread counts, e.g. 2 chat plus 3 system
		// shows 5.
		int chatUnread = ChatHelper.getUnReadMsgCount();
		int systemUnread = ChatHelper.findNotReadCount();
		int count = chatUnread + systemUnread;
		updateMsgCount(String.valueOf(count));
		
	}

	@Override
	protected void initData() {
		// 已经登录
		if(user != null && !ValidateHelper.isEmpty(user.getUsername()) ){
			String name = user.getName();
			if(ValidateHelper.isEmpty(name)){
				name = "";
			}
			
			// Long names are cut to four characters, e.g. a six-character name shows its first
			// four followed by "...".
			if(name.length() > 4){
				name = name.substring(0, 4)+"...";
			}
			
			// Three HTML lines: the bold name, the member rank name, then the balance in gold
			// between the balance and currency strings, rendered by Html.fromHtml.
			String info = "<b><font size='50'>"+name+"</font></b>"+"<br/>"+
			user.getMemberRank().getName()+"<br/>"+getString(R.string.balance)+" <font color='#c4975c'>"+user.getBalance()+"</font>"+getString(R.string.money);
			
			userInfoTv.setText(Html.fromHtml(info));
			String headImg = user.getHeadImg();
			
			// Loads the avatar at 80 by 80, falling back to the default head drawable.
			ImageManager.from(context).displayImage(userImageIv, headImg,
					R.drawable.ic_head_default, 80, 80);
			
			
			// The logout button appears only once a username is present; logout hides it again.
			logoutBtn.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	protected void initView(View view) {
		// The title comes from the app_name entry of the Resource map.
		initTop(view, Resource.res.get("app_name"), false, false, -1, false, -1);
		userImageIv = (ImageView)view.findViewById(R.id.menmber_imageIv);
		
		memberInfoIv = (ImageView)view.findViewById(R.id.member_memberinfoIv);
		// setAlpha(int) takes 0 to 255, so 50 leaves the icon mostly transparent.
		memberInfoIv.setAlpha(50);
		userInfoTv = (TextView)view.findViewById(R.id.menmber_loginInfoTv);
		acctChargeLl = (LinearLayout)view.findViewById(R.id.menmber_acctchargeLl);
		vipLl = (LinearLayout)view.findViewById(R.id.menmber_vip);
		acctDepositeLl = (LinearLayout)view.findViewById(R.id.menmber_depositeLl);
		ordersLl = (LinearLayout)view.findViewById(R.id.menmber_ordersLl);
		messagesLl = (LinearLayout)view.findViewById(R.id.menmber_messagesLl);
		banksLl = (LinearLayout)view.findViewById(R.id.menmber_banksLl);
		acctDetailLl = (LinearLayout)view.findViewById(R.id.menmber_acctdetailLl);
		sacnLl = (LinearLayout)view.findViewById(R.id.menmber_scan);
		logoutBtn = (Button)view.findViewById(R.id.menmber_logoutBtn);
		checkUpdateLl = (LinearLayout)view.findViewById(R.id.menmber_check_update);
		linearAddress = (LinearLayout)view.findViewById(R.id.menmber_address);
		linearFavorite = (LinearLayout)view.findViewById(R.id.menmber_favorite);
		linearStore = (LinearLayout)view.findViewById(R.id.linear_store);
		linearExtension = (LinearLayout)view.findViewById(R.id.linear_extension);
		
		vipLl.setOnClickListener(this);
		acctChargeLl.setOnClickListener(this);
		acctDepositeLl.setOnClickListener(this);
		ordersLl.setOnClickListener(this);
		// The messages entry uses its own listener, which handles the login check and chat sign-in
		// itself rather than going through onClick.
		messagesLl.setOnClickListener(MessageBtnClickListener);
		banksLl.setOnClickListener(this);
		acctDetailLl.setOnClickListener(this);
		sacnLl.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		linearAddress.setOnClickListener(this);
		linearFavorite.setOnClickListener(this);
		userInfoTv.setOnClickListener(this);
		linearStore.setOnClickListener(this);
		linearExtension.setOnClickListener(this);
		// Checking for updates does not pass through the login gate in onClick.
		checkUpdateLl.setOnClickListener(onCheckUpdateClisk);
		
		txvOrderCount = (TextView)view.findViewById(R.id.txv_order_count);
		// Badges start hidden until a positive count arrives.
		txvOrderCount.setVisibility(View.INVISIBLE);
		txvMsgCount = (TextView)view.findViewById(R.id.txv_msg_count);
		txvMsgCount.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		HomeActivity activity = (HomeActivity)getActivity();
		// Every entry routed here needs login; the clicked view is stored so rediectTo can run the
		// click again once login succeeds.
		if(!activity.isLogin()){
			redirectView = v;
			activity.startLogin(1);
			return ;
		}
		
		// library resource ids are not constants, so no switch here
		int id = v.getId();
		if(id == R.id.menmber_favorite){
			activity.loadOtherWeb(Configs.host+"wap/member/favorite/list.jhtml");
		}else if(id == R.id.menmber_address){
			activity.startAddress();
		}else if(id == R.id.menmber_loginInfoTv){
			activity.startProfile();
		}else if(id == R.id.menmber_vip){
			activity.startVip();
		}else if(id == R.id.menmber_acctchargeLl){
			activity.startCharge();
		}else if(id == R.id.menmber_depositeLl){
			startDeposit();
		}else if(id == R.id.menmber_ordersLl){
			activity.loadOtherWeb(Configs.host+"wap/member/order/list.jhtml");
		}else if(id == R.id.menmber_messagesLl){
			activity.loadOtherWeb(Configs.host+"wap/member/consultation/list.jhtml");
		}else if(id == R.id.menmber_banksLl){
			activity.startBank();
		}else if(id == R.id.menmber_acctdetailLl){
			activity.loadOtherWeb(Configs.host+"wap/member/deposit/list.jhtml");
		}else if(id == R.id.menmber_logoutBtn){
			logout();
		}else if(id == R.id.menmber_scan){
			activity.startScan();
		}else if(id == R.id.linear_store){
			activity.startStore();
		}else if(id == R.id.linear_extension){
			activity.startExtension();
		}
		
	}
	
	/**
	 * 返回原跳转
	 * */
	public void rediectTo(){
		// Replays the pending click, except a click on the profile header, which is not replayed;
		// since redirectView is cleared only on replay, a pending header click stays stored.
		if(redirectView!=null&&
		   redirectView.getId()!=R.id.menmber_loginInfoTv){
			// performClick goes back through onClick or the messages listener, which now pass the
			// login check.
			redirectView.performClick();
			redirectView = null;
		}
		
	}
	
	private void startDeposit(){
		// Deposit needs, in order, a real name, an ID card record with an auth status, and that
		// status equal to "success"; each failure shows its message instead of opening
		// DepositActivity.
		if(ValidateHelper.isEmpty(user.getName())){
			Helper.showMsg(context, R.string.menmber_notauthen);
		}else if(user.getIdcard() == null || ValidateHelper.isEmpty(user.getIdcard().getAuthStatus())){
			Helper.showMsg(context, R.string.member_not_auth);
		}else{
			if(user.getIdcard().getAuthStatus().equals("success")){
				Intent intent = new Intent();
				intent.setClass(context, DepositActivity.class);
				startActivity(intent);
			}else{
				Helper.showMsg(context, R.string.member_not_auth);
			}
		}
	}
	
	public void logout(){
		HomeActivity activity = (HomeActivity)getActivity();
		// Clears the login flag, the cart, web cookies and the HTTP client's cookie store before
		// releasing the client, so later requests do not carry the old session.
		activity.setLogin(false);
		activity.clearCart();
		WebFragment.clearCookie(context);
		if(HttpClientUtil.cookieStore != null){
			HttpClientUtil.cookieStore.clear() ;
		}
			
		HttpClientUtil.release();
		
		logoutBtn.setVisibility(View.GONE);
		userInfoTv.setText(R.string.menmber_notlogin);
		
		((HomeActivity)getActivity()).setLogin(false);
		// With user null, a getOtherInfo response that arrives after logout skips its merge.
		user = null;
		userImageIv.setImageResource(R.drawable.ic_head_default);
		userImageIv.setTag(R.drawable.ic_head_default);
		
		// Also signs out of JMessage chat when ChatHelper recorded a chat login, so the next
		// messages click signs in again.
		if(ChatHelper.isLogin){
			JMessageClient.logout();
			ChatHelper.isLogin = false;
		}
		
	}
	
	
	private void checkUpdate(){
		// The progress dialog stays until the update listener fires.
		ProgressHelper.getInstance().show(context, "正在检查版本", false);
		// Allows checks on any network, forces an immediate check and disables the automatic
		// popup, so the listener below decides what to show.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.forceUpdate(context);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

	        @Override
	        public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
	            ProgressHelper.getInstance().cancel();
	            // Status 0 opens the update dialog and 1 to 3 show toasts, as labelled; any other
	            // status only closes the progress dialog.
	            switch (updateStatus) {
	            case 0: // has update
	                UmengUpdateAgent.showUpdateDialog(context, updateInfo);
	                break;
	            case 1: // has no update
	                Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT)
	                     .show();
	                break;
	            case 2: // none wifi
	                Toast.makeText(context, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT)
	                     .show();
	                break;
	            case 3: // time out
	                Toast.makeText(context, "网络不给力", Toast.LENGTH_SHORT)
	                     .show();
	                break;
	            }
	        }
	    });
		
	}
	
	private void getUserInfo(final String username){
		// Profile endpoint on the Configs.uic host; account figures come from Configs.host in
		// getOtherInfo.
		String url = Configs.uic + "uic/user/info.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				Logger.d(data);
				Gson gson = new Gson();
				// The whole user is replaced by the parsed profile, and only then is getOtherInfo
				// requested, so the two calls run in sequence.
				User result = gson.fromJson(data, User.class);
				if(result != null){
					user = result;
					getOtherInfo(username);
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
	
	
	private void getOtherInfo(final String username){
		String url = Configs.host + "ajax/member/info.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				Log.d("lhs", "result = "+data);
				// ProgressHelper is a shared instance, so this closes whatever progress dialog is
				// showing.
				ProgressHelper.getInstance().cancel();
				UserInfoResult result = UserInfoResult.parse(data);
				if(result != null && user != null){ // logged out meanwhile: user is null
					// Copies each account field from the second response onto the user built from
					// the first.
					user.setBalance(result.getBalance());
					user.getMemberRank().setName(result.getMemberRankName());
					user.setPoint(result.getPoint());
					user.setCouponCodes(result.getCouponCodes());
					user.setFavorite(result.getFavorite());
					user.setExtension(result.getExtension());
					user.setTenantId(result.getTenantId());
					user.setTenantName(result.getTenantName());
					user.setLogo(result.getLogo());
					user.setStatus(result.getStatus());
					user.setHostname(result.getHostname());
					user.setPort(result.getPort());
					user.setDbid(result.getDbid());
					user.setAvailablePeriod(result.getAvailablePeriod());
					user.setFee(result.getFee());
					user.setAppid(result.getAppid());
					user.setDeliveryId(result.getDeliveryId());
					
					// Saves the merged user in both stores and redraws the header with it.
					AllUser.update(username, user);
					UserManager.update(user);
					initData();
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
	
	private void getOrderCount(){
		String url = Configs.host + "ajax/order/get_order_count.jhtml";
		// GET request; the username parameter names whose orders are counted.
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.GET,url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				CartResult result = CartResult.parse(data);
				// Only a "success" type updates the badge; any other response leaves it unchanged.
				if(result.getType().equals("success")){
					int count = result.getCount();
					updateOrderCount(String.valueOf(count));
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
	
	private void updateOrderCount(String count){
		
		// count is a decimal string from String.valueOf; e.g. "3" shows 3, while "0" hides the
		// badge.
		if(Integer.parseInt(count)>0){
			txvOrderCount.setVisibility(View.VISIBLE);
			txvOrderCount.setText(count);
		}
		else txvOrderCount.setVisibility(View.INVISIBLE);
		
	}
	
	private void getMsgCount(){
		String url = Configs.host + "ajax/message/get_message_count.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.GET,url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				CartResult result = CartResult.parse(data);
				if(result.getType().equals("success")){
					int count = result.getCount();
					// Only positive counts reach the badge, so a zero here leaves an earlier count
					// showing.
					if(count>0) updateMsgCount(String.valueOf(count));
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
	
	private void updateMsgCount(String count){
		
		if(Integer.parseInt(count)>0){
			txvMsgCount.setVisibility(View.VISIBLE);
			txvMsgCount.setText(count);
		}
		else txvMsgCount.setVisibility(View.INVISIBLE);
		
	}

	private View.OnClickListener onCheckUpdateClisk = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			checkUpdate();
		}
	};
	
	private View.OnClickListener MessageBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Checks the stored username rather than the activity login flag.
			if(UserManager.get() != null && !TextUtils.isEmpty(UserManager.get().getUsername())){
				// Signs in to the chat server once; after ChatHelper.isLogin is set, later clicks
				// go straight to the conversation list.
				if(!ChatHelper.isLogin){
					ProgressHelper.getInstance().show(context, "正在进入消息，请稍候...", true);
					
					// The Handler is created on the UI thread here, so handleMessage runs there;
					// per the branches, what 0 means success and -1 an error.
					ChatHelper.login(UserManager.get().getUsername(), ChatHelper.IM_PASSWORD, new Handler(){
						
						@Override
						public void handleMessage(Message msg) {
							ProgressHelper.getInstance().cancel();
							super.handleMessage(msg);
			            	switch (msg.what) {
							case 0:
								//登陆聊天服务器成功
								//更新用户信息
								
								if(!TextUtils.isEmpty(UserManager.get().getHeadImg())){
									// Uses the avatar already in the image cache; if none is
									// cached the chat avatar is left unchanged.
									File file = ImageManager.from(context).getCacheFile(UserManager.get().getHeadImg());
									if(file != null){
										JMessageClient.updateUserAvatar(file, null);
									}
								}
								
								if(!TextUtils.isEmpty(UserManager.get().getName())){
									UserInfo info = JMessageClient.getMyInfo();
									info.setNickname(UserManager.get().getName());
									JMessageClient.updateMyInfo(UserInfo.Field.nickname, info, null);
								}
								
								if (isAdded()) { // the user may have left Mine meanwhile
									Intent intent = new Intent();
									intent.setClass(getActivity(), ConversationListActivity.class);
									startActivity(intent);
								}
								break;
								
							case -1:
								Helper.showMsg(context, "未知错误");
								break;

							default:
								break;
							}
						}
					});
				}else{
					Intent intent = new Intent();
					intent.setClass(getActivity(), ConversationListActivity.class);
					startActivity(intent);
				}
			}else{
				//未登录
				HomeActivity activity = (HomeActivity)getActivity();
				if(!activity.isLogin()){
					redirectView = v;
					activity.startLogin(1);
				}
			}
		}
	};
	
}
