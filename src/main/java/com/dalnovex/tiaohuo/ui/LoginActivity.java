/*
 * Signs a user in through a four-step request chain. First an auth code is fetched, then the
 * password is hashed with it and posted, then the account profile is loaded. Finally, member
 * details from a second host are merged into the profile, the user is saved, and the screen
 * finishes with RESULT_OK. Each step starts only from the success handler of the step before it,
 * and the progress dialog opened by the first step stays up until a failure or the final step. A
 * drop-down of remembered accounts lets the user pick or delete one, and the chat service is
 * logged in with the same username once the chain succeeds.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.UserInfo;

import com.google.gson.Gson;
import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AllUser;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.SimpleCallback;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.ExBase64;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.Logger;
import com.dalnovex.tiaohuo.helper.PhoneHelper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.HttpClientUtil;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.http.MD5;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.model.User;
import com.dalnovex.tiaohuo.model.UserInfoResult;
import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;
import com.dalnovex.tiaohuo.view.RoundImageView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private RoundImageView headImageIv;

	private TextView usernameTv;

	private EditText usernameEt;

	private EditText pwdEt;

	private LinearLayout userNameLl;
	
	private RelativeLayout userNameRl;
	
	private ImageView downIv;

	private Button loginBtn;

	private Button leftBtn;

	private Button rightBtn;

	/**
	 * True while the remembered account is shown as a read-only label instead of the editable
	 * field; it decides whether the left button switches to manual entry or opens registration.
	 */
	private boolean rememberedUserShown;

	/**
	 * username is read again by login and getOtherInfo, so onClick must set it from the field
	 * before getCode starts the chain.
	 */
	private String username, password, headImg;

	/**
	 * Starts as the stored user from UserManager, is replaced by the profile parsed in
	 * getUserInfo, and is then filled in and saved by getOtherInfo.
	 */
	private User user;
	
	private LayoutInflater inflater;
	
	private PopupWindow window;
	
	private UserAdapter adapter;
	
	/**
	 * Reloaded from AllUser on each tap of the drop-down arrow; the adapter and the callback both
	 * index into this same list.
	 */
	private List<User> users;
	
	private SimpleCallback callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initTop(R.string.login_name, true, false, -1, false, -1);
		// initData must run before initView, because initView reads the username and headImg that
		// initData copies from the stored user.
		initData();
		initView();
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void initData() {
		// Handles taps from a drop-down row: "select" copies that account's name and avatar into
		// the form and closes the popup, and any other option deletes the account. Deleting the
		// account that is also the stored current user clears UserManager too, and the popup
		// closes once the list is empty.
		callback = new SimpleCallback() {
			@Override
			public void simlpe(int position, String option) {
				if (option.equals("select")) {
					usernameEt.setText(users.get(position).getUsername());
					ImageManager.from(context).displayImage(headImageIv, users.get(position).getHeadImg(), R.drawable.ic_head_default, 80, 80);
					window.dismiss();
				} else {
					String username = users.get(position).getUsername();
					AllUser.remove(username);
					if (user != null && username.equals(user.getUsername())) {
						user = null;
						UserManager.clear();
					}
					// The row is removed from the shared list before the adapter is notified, so
					// getCount already sees the new size.
					users.remove(position);
					adapter.notifyDataSetChanged();	
					if(users.size() == 0) {
						window.dismiss();
					}
				}
			}
		};
		inflater = getLayoutInflater();
		user = UserManager.get();
		username = user.getUsername();
		headImg = user.getHeadImg();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 is used by both registration and password recovery, so either screen can
		// hand credentials back here.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				String name, pwd;
				name = data.getStringExtra("username");
				pwd = data.getStringExtra("password");
				// Values that ValidateHelper judges empty are replaced by an empty string before
				// being shown.
				if (ValidateHelper.isEmpty(name)) {
					name = "";
				}
				if (ValidateHelper.isEmpty(pwd)) {
					pwd = "";
				}
				usernameEt.setText(name);
				pwdEt.setText(pwd);
				// Only when both values came back does the screen sign in on its own, by
				// simulating a tap that runs the same checks as a manual one.
				if (!ValidateHelper.isEmpty(name) && !ValidateHelper.isEmpty(pwd)) {
					loginBtn.performClick();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void initView() {

		headImageIv = (RoundImageView) findViewById(R.id.login_imageIv);
		usernameTv = (TextView) findViewById(R.id.login_usernameTv);
		usernameEt = (EditText) findViewById(R.id.login_usernameEt);
		pwdEt = (EditText) findViewById(R.id.login_passwordEt);
		userNameLl = (LinearLayout) findViewById(R.id.login_usernameLl);
		userNameRl = (RelativeLayout) findViewById(R.id.login_usernameRl);
		downIv = (ImageView) findViewById(R.id.login_downIv);
		loginBtn = (Button) findViewById(R.id.login_loginBtn);
		leftBtn = (Button) findViewById(R.id.login_leftBtn);
		rightBtn = (Button) findViewById(R.id.login_rightBtn);

		downIv.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);

		// With no remembered name, the editable field and a register button are shown; otherwise
		// the name appears as a label and the left button offers to change user.
		if (ValidateHelper.isEmpty(username)) {
			userNameLl.setVisibility(View.VISIBLE);
			usernameTv.setVisibility(View.GONE);
			leftBtn.setText(R.string.login_register);
			rememberedUserShown = false;
		} else {
			userNameLl.setVisibility(View.GONE);
			usernameTv.setVisibility(View.VISIBLE);
			if(ValidateHelper.isMobilePhone(username)) {
				// Masks the middle of a phone number: for 13812345678 this gives 138 + **** +
				// 5678, that is 138****5678.
				String re = username.substring(0, 3) + "****" + username.substring(username.length()-4);
				usernameTv.setText(re);
			} else {
				usernameTv.setText(username);
			}
			// The full name also goes into the hidden edit field, because onClick always reads the
			// name from usernameEt.
			usernameEt.setText(username);
			leftBtn.setText(R.string.login_changeuser);
			rememberedUserShown = true;
		}
		ImageManager.from(context).displayImage(headImageIv, headImg, R.drawable.ic_head_default, 80, 80);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.login_loginBtn) {
			// Read at tap time and kept in fields, so that login can still use them after the auth
			// code arrives.
			username = usernameEt.getText().toString();
			password = pwdEt.getText().toString();
			if (ValidateHelper.isEmpty(username)) {
				Helper.showMsg(context, "请输入用户名");
			} else if (ValidateHelper.isEmpty(password)) {
				Helper.showMsg(context, "请输入密码");
			} else {
				getCode();
			}
		} else if (viewId == R.id.login_leftBtn) {
			// When the remembered account is shown, the first tap switches to manual entry and
			// clears the password and avatar; only a later tap opens registration.
			if (rememberedUserShown) {
				userNameLl.setVisibility(View.VISIBLE);
				usernameTv.setVisibility(View.GONE);
				rememberedUserShown = false;
				leftBtn.setText(R.string.login_register);
				pwdEt.setText("");
				headImg = "";
				headImageIv.setImageResource(R.drawable.ic_head_default);
			} else {
				Intent intent = new Intent();
				intent.setClass(context, RegisterActivity.class);
				startActivityForResult(intent, 1);
			}
		} else if (viewId == R.id.login_downIv) {
			// The list is re-read on every tap, and the popup opens only if at least one
			// remembered account exists.
			users = AllUser.getUsers();
			if(users != null && users.size() != 0) {
				popuView();
			}
		} else if (viewId == R.id.login_rightBtn) {
			Intent intent = new Intent();
			intent.setClass(context, PasswordActivity.class);
			intent.putExtra("type", "1");
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * First step of sign-in: fetches a code from the auth server and passes the raw response body
	 * to login. The progress dialog appears when this request connects and is left open for the
	 * steps that follow.
	 */
	private void getCode() {

		String url = Configs.uic + "sso/auth-get.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				login(data);
			}

			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "登录失败，请检查您的网络连接");
			}

			protected void handleConnect() {
				ProgressHelper.getInstance().show(context, "登录中，请稍候...", false);
			}
		});
		addRequest(task);
	}

	private void login(final String code) {
		String url = Configs.uic + "sso/user-login.jhtml";
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		// The password is not sent as typed. It is hashed with MD5, the code from getCode and a
		// fixed suffix are appended, and that string is hashed again, so the sent value changes
		// with the code.
		params.put("password", MD5.Md5(MD5.Md5(password) + code + "YOUR_LOGIN_SALT"));
		// Device id and username are each sent as Base64 of their string bytes.
		params.put("mac", ExBase64.encodeBytes(PhoneHelper.getUuid(context).getBytes()));
		params.put("mobile", ExBase64.encodeBytes(username.getBytes())); //手机号
		params.put("type", "bind");

		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.GET, url, params, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {

				Status status = Status.parse(data);
				// On success the chain moves on to getUserInfo; otherwise the server's message is
				// shown if it has one, else a generic failure string.
				if (status.getType().equals("success")) {
					getUserInfo();
				} else {
					if (!ValidateHelper.isEmpty(status.getContent())) {
						ProgressHelper.getInstance().cancel();
						Helper.showMsg(context, status.getContent());
					} else {
						ProgressHelper.getInstance().cancel();
						Helper.showMsg(context, R.string.login_loginFail);
					}
				}
				// saveCookie runs after every reply that reaches handleSuccess, whether the server
				// accepted the login or not; handleFail does not call it.
				HttpClientUtil.saveCookie();
			}

			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "登录失败，请检查您的网络连接");
			}

			protected void handleConnect() {

			}
		});
		addRequest(task);
	}

	/**
	 * Third step: parses the account profile with Gson into a new User. A null result ends the
	 * chain with the network-failure message.
	 */
	private void getUserInfo() {

		String url = Configs.uic + "uic/user/info.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				Logger.d(data);
				Gson gson = new Gson();
				User result = gson.fromJson(data, User.class);
				if (result != null) {
					user = result;
					getOtherInfo();
				} else {
					ProgressHelper.getInstance().cancel();
					Helper.showMsg(context, "登录失败，请检查您的网络连接");
				}
			}

			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "登录失败，请检查您的网络连接");
			}

			protected void handleConnect() {
				
			}
		});
		addRequest(task);
	}

	/**
	 * Last step: reads member details from the main host and copies them onto user before saving.
	 * The progress dialog is cancelled first, so it closes whichever branch follows.
	 */
	private void getOtherInfo() {

		String url = Configs.host + "ajax/member/info.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {

			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				UserInfoResult result = UserInfoResult.parse(data);
				if (result != null) {
					setLogin(true);
					//如果当前jmessage未登录
					if(!ChatHelper.isLogin){
						IMlogin();
					} else {
						//获得当前聊天用户
						UserInfo userInfo = JMessageClient.getMyInfo();
						//如果与当前登录的tiaohuo用户不符,则jmessage退出后用新用户登录
						if(!userInfo.getUserName().equals(user.getUsername())) {
							JMessageClient.logout();
							IMlogin();
						}
					}
					// These copies run after the chat login has been started; IMlogin only needs
					// the username, which getUserInfo already set.
					user.setBalance(result.getBalance());
					// The profile parsed in getUserInfo must carry a member rank object, since its
					// name is set in place here.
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
					Log.d("lhs","result = "+result);
					// The account is stored both in the remembered list, under the name typed at
					// login, and as the current user; the push alias below reads it back from
					// UserManager.
					AllUser.update(username, user);
					UserManager.update(user);
					Helper.showMsg(context, "登录成功");
					JPushInterface.setAlias(context, UserManager.get().getUsername(), null);
					// RESULT_OK tells the calling screen that sign-in completed before this one
					// closes.
					setResult(RESULT_OK);
					finish();
				} else {
					Helper.showMsg(context, "登录失败，请检查您的网络连接");
				}
			}

			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "登录失败，请检查您的网络连接");
			}

			protected void handleConnect() {

			}
		});
		addRequest(task);
	}

	/**
	 * Builds the list, adapter and popup once, sized to the measured width of the username row,
	 * and reuses them on later opens; notifyDataSetChanged refreshes the rows because users may
	 * have been reloaded.
	 */
	private void popuView() {
		if(window == null) {
			ListView lv = new ListView(context);
			adapter = new UserAdapter();
			lv.setAdapter(adapter);
			window = new PopupWindow(lv, userNameRl.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		adapter.notifyDataSetChanged();
		// A background drawable is set along with focusable and outside-touchable so that a tap
		// outside the popup dismisses it.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(true);	
		window.showAsDropDown(userNameRl);
		window.setOutsideTouchable(true);
		window.update();
	}
	
	/**
	 * Lists remembered account names straight from users. Each row's name and delete icon forward
	 * the row position to callback, which does the actual select or delete.
	 */
	private class UserAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return users.size();
		}

		@Override
		public Object getItem(int position) {

			return users.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused, but their listeners are set again each time so they carry
			// the row's current position.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.item_listview1, null);
			}
			TextView tv = (TextView)convertView.findViewById(R.id.item_listview);
			ImageView iv = (ImageView)convertView.findViewById(R.id.item_listview_del);
			tv.setText(users.get(position).getUsername());
			tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					callback.simlpe(position, "select");
				}
			});
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					callback.simlpe(position, "delete");
				}
			});
			return convertView;
		}
	}

	/**
	 * 极光IM登录
	 */
    private void IMlogin(){

        final String userPassword = ChatHelper.IM_PASSWORD;

        //所有用户都用同一个密码

        if(user != null && !TextUtils.isEmpty(user.getUsername())){

            final String userName = user.getUsername();

            // Runs only when user has a non-empty username; the outcome arrives on the Handler
            // passed to ChatHelper.login.
            ChatHelper.login(userName,userPassword,new Handler(){

                @Override

                public void handleMessage(Message msg) {

                    super.handleMessage(msg);

                    switch (msg.what) {

                        // On what 0 the chat session is marked logged in, and the stored user's
                        // avatar and name are each pushed to the chat profile only when present.
                        // Other codes are ignored, which leaves isLogin unchanged.
                        case 0: //登录成功

                            ChatHelper.isLogin = true;

                            if( !TextUtils.isEmpty(UserManager.get().getHeadImg())){
                                // The avatar is uploaded only if ImageManager returns a cached
                                // file for its URL.
                                File avatar = ImageManager.from(context).getCacheFile(UserManager.get().getHeadImg());
                                if(avatar != null) {
                                    JMessageClient.updateUserAvatar(avatar,null);
                                }
                            }

                            if( !TextUtils.isEmpty(UserManager.get().getName())){
                                UserInfo userInfo = JMessageClient.getMyInfo();
                                userInfo.setNickname(UserManager.get().getName());
                                JMessageClient.updateMyInfo(UserInfo.Field.nickname,userInfo,null);
                            }

                            break;

                        default:
                            break;

                    }

                }

            });

        }

    }
}
