/*
 * Lets the user recover a forgotten password with a verification code, or change a known one by
 * giving the old password, for either the login or the payment password, as chosen by the type
 * value from the launching intent. initData reads that type and the binding flags, and initView
 * shows either the code row or the old-password row to match. The code button asks the server to
 * send a code by phone or email and, on success, starts a countdown whose timer thread posts ticks
 * to timeHandler on the main thread. Submitting validates the fields, fetches an exponent and
 * modulus, and passes the RSAUtil.sign results of the passwords to one of four POST requests, each
 * of which closes the screen when the server reports success.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.RSAUtil;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.Status;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/** 找回或修改，登陆或支付密码 */
public class PasswordActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Made visible in initView only for types 1 and 3, the recovery flows that need a verification
	 * code.
	 */
	private LinearLayout codeLl;
	/**
	 * Made visible in initView only for types 2 and 4, the change flows that ask for the current
	 * password.
	 */
	private LinearLayout oldPwdLl;
	/** 旧密码 */
	private EditText oldPwdEt;
	/** 新密码 */
	private EditText newPwdEt;
	/** 新密码确认 */
	private EditText confirmPwdEt;
	/**
	 * An editable field; every code and submit request reads the username from it, and only type 3
	 * prefills it and makes it unfocusable.
	 */
	private EditText userNameTv;
	/**
	 * Picks the channel used by the code button: mobile when this one is checked, email in every
	 * other case, including when neither is checked.
	 */
	private RadioButton mobileRb;
	private RadioButton emailRb;
	private EditText codeEt;
	private Button codeBtn;
	/** 提交 */
	private Button submitBtn;
	/** 倒计时中按钮文字：重新获取 */
	private String getCodeAgain;

	/**
	 * Taken from UserManager and used only to prefill the username field for type 3; the send and
	 * submit methods read the field instead.
	 */
	private String username;
	/**
	 * Only the exact value "binded" keeps the matching radio button visible for type 3.
	 */
	private String bindMobile;
	private String bindEmail;
	private String oldPwd;
	private String newPwd;
	private String code;
	/** 倒计时 */
	private int timeLength = 60;
	/**
	 * 1:登陆密码找回;2:登陆密码修改;3:支付密码找回;4:支付密码修改;
	 */
	private int type = -1;

	/**
	 * Both are non-null only while a countdown runs; startTimer creates them, and message 256 or
	 * onDestroy cancels and clears them.
	 */
	private Timer timer;
	private TimerTask task;
	
	/**
	 * Built during construction on the main thread, so its messages are handled there; this lets
	 * the timer thread, which must not touch views, update codeBtn through it. 256 ends the
	 * countdown and re-enables the button, and 512 shows the seconds left.
	 */
	private Handler timeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 256:
				codeBtn.setEnabled(true);
				codeBtn.setText(R.string.getcode);
				// Cancelling stops further ticks; without it the timer thread would keep
				// decrementing below zero and post 256 every second.
				if(task!=null){
					task.cancel();
					timer.cancel();
					task=null;
					timer=null;
				}
				break;
			case 512:
				// timeLength is read when the message is handled, so the label shows whatever the
				// counter holds at that moment.
				codeBtn.setText(getCodeAgain+"("+ timeLength + ")");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd);
		// initData must run before initView, since initView branches on type and the binding flags
		// that initData sets.
		initData();
		initView();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the timer thread so it no longer posts ticks for the views of a destroyed
		// activity.
		if(task!=null){
			task.cancel();
			task=null;
		}
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void initData() {
		username = UserManager.get().getUsername();
		Intent intent = getIntent();
		// The type extra must be a decimal string; Integer.parseInt throws NumberFormatException
		// if it is absent or not a number, so onCreate fails.
		type = Integer.parseInt(intent.getStringExtra("type"));
		bindMobile = intent.getStringExtra("bindMobile");
		bindEmail = intent.getStringExtra("bindEmail");
		getCodeAgain = getString(R.string.getcodeagain);
	}

	@Override
	protected void initView() {
		codeLl = (LinearLayout) findViewById(R.id.paypwd_codeLl);
		oldPwdLl = (LinearLayout) findViewById(R.id.paypwd_oldpwdLl);
		userNameTv = (EditText) findViewById(R.id.paypwd_usernameTv);
		mobileRb = (RadioButton) findViewById(R.id.paypwd_mobileRb);
		emailRb = (RadioButton) findViewById(R.id.paypwd_emailRb);
		codeEt = (EditText) findViewById(R.id.paypwd_codeEt);
		codeBtn=(Button) findViewById(R.id.paypwd_codeBtn);
		oldPwdEt = (EditText) findViewById(R.id.paypwd_oldpwdEt);
		confirmPwdEt = (EditText) findViewById(R.id.paypwd_confirmpwdEt);
		newPwdEt=(EditText) findViewById(R.id.paypwd_newpwdEt);
		submitBtn=(Button) findViewById(R.id.paypwd_submitBtn);
		
		// Types outside 1 to 4 take neither branch, so initTop is not called and neither row is
		// made visible.
		if (type == 1 || type == 3) {
			initTop(R.string.paypwd_name_retrieve, true, false, -1, false, -1);
			codeLl.setVisibility(View.VISIBLE);
			submitBtn.setText(R.string.paypwd_name_retrieve);
		} else if (type == 2 || type == 4) {
			initTop(R.string.paypwd_name_update, true, false, -1, false, -1);
			oldPwdLl.setVisibility(View.VISIBLE);
			submitBtn.setText(R.string.paypwd_name_update);
		}

		// Only payment-password recovery prefills the logged-in username and locks the field; the
		// other types let the user type it.
		if (type == 3) {
			userNameTv.setText(username);
			userNameTv.setFocusable(false);
			// For type 3 both bindMobile and bindEmail extras must be present, since equals on a
			// null extra throws NullPointerException. With no mobile bound, email is checked so
			// the code goes by email; with no email bound, its button is hidden.
			if (!bindMobile.equals("binded")) {
				mobileRb.setVisibility(View.GONE);
				emailRb.setChecked(true);
			}
			if (!bindEmail.equals("binded")) {
				emailRb.setVisibility(View.GONE);
			}
		}
		submitBtn.setOnClickListener(this);
		codeBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.paypwd_codeBtn) {
			if (mobileRb.isChecked()) {
				sendMobileCode();
			} else {
				sendMailCode();
			}

		} else if (id == R.id.paypwd_submitBtn) {
			commit();
		}
	}
	
	/**
	 * 开始倒计时
	 */
	private void startTimer(){
		// The button stays disabled for the whole countdown, so startTimer cannot be triggered
		// again while a timer is still active.
		codeBtn.setEnabled(false);
		timeLength = 60;
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread. With delay 0 and period 1000 the first tick runs at
				// once, so 60 becomes 59 and the label shows (59); the tick at about 58 s shows
				// (1), and the one at about 59 s reaches 0 and posts 256.
				timeLength--;
				if (timeLength <= 0) {
					timeHandler.sendEmptyMessage(256);
				} else {
					timeHandler.sendEmptyMessage(512);
				}
			}
		};
		timer.schedule(task, 0, 1000);
	}

	/**
	 * 发送手机验证码
	 */
	private void sendMobileCode() {
		String username = userNameTv.getText().toString();
		if (ValidateHelper.isEmpty(username)) {
			Helper.showMsg(context, "请输入用户名");
		} else {
			String url = Configs.uic+"uic/user/send_mobile.jhtml";
			RequestDataTask task = new RequestDataTask(
					RequestDataTask.Method.POST, url, 
					new BaseHandler() {
				@Override
				protected void handleSuccess(String data) {
					ProgressHelper.getInstance().cancel();
					Status status = Status.parse(data);
					// Only a "success" status starts the countdown; otherwise the server's message
					// is shown, or the generic requestFail string when that message is empty.
					if(status.getType().equals("success")){
						startTimer();
					}else{
						if(ValidateHelper.isEmpty(status.getContent())){
							Helper.showMsg(context, R.string.requestFail);
						}else{
							Helper.showMsg(context, status.getContent());
						}
					}
				}
				@Override
				protected void handleFail() {
					ProgressHelper.getInstance().cancel();
					Helper.showMsg(context, "请求失败，请重试");
				}
				@Override
				protected void handleConnect() {
					ProgressHelper.getInstance().show(context, "请求发送验证码", false);
				}
			});
			// The mobile parameter is sent empty; the username is the only filled parameter.
			task.setParam("mobile", "");
			task.setParam("username", username);
			addRequest(task);
		}
		
	}

	/**
	 * 发送邮箱验证码
	 */
	private void sendMailCode() {
		// Same flow as sendMobileCode, differing only in the endpoint and in sending an empty
		// email parameter.
		String username = userNameTv.getText().toString();
		if (ValidateHelper.isEmpty(username)) {
			Helper.showMsg(context, "请输入用户名");
		} else {
			String url = Configs.uic+"uic/user/send_email.jhtml";
			RequestDataTask task = new RequestDataTask(
					RequestDataTask.Method.POST, url, 
					new BaseHandler() {
				@Override
				protected void handleSuccess(String data) {
					ProgressHelper.getInstance().cancel();
					Status status = Status.parse(data);
					if(status.getType().equals("success")){
						startTimer();
					}else{
						if(ValidateHelper.isEmpty(status.getContent())){
							Helper.showMsg(context, R.string.requestFail);
						}else{
							Helper.showMsg(context, status.getContent());
						}
					}
				}
				@Override
				protected void handleFail() {
					ProgressHelper.getInstance().cancel();
					Helper.showMsg(context, "请求失败，请重试");
				}
				@Override
				protected void handleConnect() {
					ProgressHelper.getInstance().show(context, "请求发送验证码", false);
				}
			});
			task.setParam("email", "");
			task.setParam("username", username);
			addRequest(task);
		}
	}

	/**
	 * 提交
	 */
	private void commit() {
		// Final so the anonymous key handler can capture them; they shadow the same-named fields.
		// The code is read for every type, so types 2 and 4 send the code field's current text as
		// captcha even though its row is not shown for them.
		final String newPwd = newPwdEt.getText().toString();
		final String username = userNameTv.getText().toString();
		final String oldPwd = oldPwdEt.getText().toString();
		final String code = codeEt.getText().toString();
		if (type == 1 || type == 3) {
			// Checks stop at the first failure and show one message, in the order code, new
			// password, confirmation match, then username.
			if (ValidateHelper.isEmpty(codeEt.getText().toString())) {
				Helper.showMsg(context, R.string.inputcode);
				return;
			}
			if (ValidateHelper.isEmpty(newPwd)) {
				Helper.showMsg(context, R.string.password_inputnewpwd);
				return;
			}
			if (!newPwd.equals(confirmPwdEt.getText().toString())) {
				Helper.showMsg(context, R.string.two_differenet);
				return;
			}
			if (ValidateHelper.isEmpty(username)) {
				Helper.showMsg(context, R.string.password_username);
				return;
			}
		} else if (type == 2 || type ==4) {
			if (ValidateHelper.isEmpty(oldPwd)) {
				Helper.showMsg(context, R.string.password_inputoldpwd);
				return;
			}
			if (ValidateHelper.isEmpty(newPwd)) {
				Helper.showMsg(context, R.string.password_inputnewpwd);
				return;
			}
			if (!newPwd.equals(confirmPwdEt.getText().toString())) {
				Helper.showMsg(context, R.string.two_differenet);
				return;
			}
		}
		
		// The key is fetched again on every submit, and passwords are sent only as the values
		// RSAUtil.sign returns for them.
		String url = Configs.uic+"common/public_key.jhtml";
		RequestDataTask task = new RequestDataTask(url,
				new BaseHandler() {
			// The progress dialog shown when the key request connects is not cancelled here when
			// the key is read. Each follow-up request has an empty handleConnect, so the same
			// dialog stays up until that request's handleSuccess or handleFail cancels it.
			protected void handleSuccess(String data) {
				JSONObject obj;
				try {
					obj = new JSONObject(data);
					// If either key field is absent, no password request is sent and the failure
					// is shown.
					if (obj.has("exponent") && obj.has("modulus")) {
						String exponent = obj.getString("exponent");
						String modulus = obj.getString("modulus");
						// Types 2 and 4 sign the old and the new password separately with the same
						// exponent and modulus.
						if (type == 1) {
							retrieveLoginPwd(username, RSAUtil.sign(newPwd, exponent, modulus), code);
						} else if (type == 2) {// 登陆密码，更新
							updateLoginPwd(username,RSAUtil.sign(oldPwd, exponent, modulus),
									RSAUtil.sign(newPwd, exponent, modulus),
									code);

						} else if (type == 3) {
							retrievePayPwd(username, RSAUtil.sign(newPwd, exponent, modulus), code);
						} else if (type == 4) {
							updatePayPwd(username, RSAUtil.sign(oldPwd, exponent, modulus),
									RSAUtil.sign(newPwd, exponent, modulus),
									code);
						}
					} else {
						// Calling handleFail here cancels the dialog that handleConnect opened and
						// shows the retry message.
						handleFail();
					}

				} catch (JSONException e) {
					// Malformed JSON takes the same path as missing key fields.
					e.printStackTrace();
					handleFail();
				}
			}
			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "请求失败，请重试");
			}
			@Override
			protected void handleConnect() {
				ProgressHelper.getInstance().show(context,"正在提交请求，请稍候...", false);
			}

		});
		addRequest(task);
	}

	/**
	 * type:1 登陆密码找回
	 */
	private void retrieveLoginPwd(String username, String signedNewPwd, String code) {
		// Login-password recovery sends the signed new password with the captcha and no old
		// password.
		String url = Configs.uic+"uic/user/retrievePass.jhtml";
		RequestDataTask task = new RequestDataTask(
				RequestDataTask.Method.POST, url, 
				new BaseHandler() {
			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				Status status = Status.parse(data);
				// On success the server's message is shown and the activity finishes; on failure
				// the screen stays, so the user can correct input and submit again, which fetches
				// a new key.
				if(status.getType().equals("success")){
					Helper.showMsg(context, status.getContent());
					finish();
				}else{
					if(ValidateHelper.isEmpty(status.getContent())){
						Helper.showMsg(context, R.string.requestFail);
					}else{
						Helper.showMsg(context, status.getContent());
					}
				}
			}
			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "请求失败，请重试");
			}
			@Override
			protected void handleConnect() {}
		});
		task.setParam("username", username);
		task.setParam("newPass", signedNewPwd);
		task.setParam("captcha", code);
		// All four password requests send enType empty.
		task.setParam("enType", "");
		addRequest(task);
	}

	/**
	 * type:3 支付密码找回
	 */
	private void retrievePayPwd(String username, String signedNewPwd, String code) {
		// Handled the same way as retrieveLoginPwd, but against the payment-password recovery
		// endpoint.
		String url = Configs.uic+"uic/user/retrievePayMentPass.jhtml";
		RequestDataTask task = new RequestDataTask(
				RequestDataTask.Method.POST, url, 
				new BaseHandler() {
			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				Status status = Status.parse(data);
				if(status.getType().equals("success")){
					Helper.showMsg(context, status.getContent());
					finish();
				}else{
					if(ValidateHelper.isEmpty(status.getContent())){
						Helper.showMsg(context, R.string.requestFail);
					}else{
						Helper.showMsg(context, status.getContent());
					}
				}
			}
			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "请求失败，请重试");
			}
			@Override
			protected void handleConnect() {}
		});
		task.setParam("username", username);
		task.setParam("newPass", signedNewPwd);
		task.setParam("enType", "");
		task.setParam("captcha", code);
		addRequest(task);
	}

	/**
	 * type:2 登陆密码，更新
	 */
	private void updateLoginPwd(String username, String signedOldPwd,
			String signedNewPwd, String code) {
		// Login-password change sends both signed passwords, plus the code field's text as
		// captcha.
		String url = Configs.uic+"uic/user/updatePass.jhtml";
		RequestDataTask task = new RequestDataTask(
				RequestDataTask.Method.POST, url, 
				new BaseHandler() {
			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				Status status = Status.parse(data);
				if(status.getType().equals("success")){
					Helper.showMsg(context, status.getContent());
					finish();
				}else{
					if(ValidateHelper.isEmpty(status.getContent())){
						Helper.showMsg(context, R.string.requestFail);
					}else{
						Helper.showMsg(context, status.getContent());
					}
				}
			}
			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "请求失败，请重试");
			}
			@Override
			protected void handleConnect() {}
		});
		task.setParam("username", username);
		task.setParam("oldPass", signedOldPwd);
		task.setParam("newPass", signedNewPwd);
		task.setParam("captcha", code);
		task.setParam("enType", "");
		addRequest(task);
	}

	/**
	 * type:4 支付密码更新
	 */
	private void updatePayPwd(String username,String signedOldPwd,
			String signedNewPwd, String code) {
		// Mirrors updateLoginPwd for the payment password, differing only in the endpoint.
		String url = Configs.uic+"uic/user/updatePaymentPass.jhtml";
		RequestDataTask task = new RequestDataTask(
				RequestDataTask.Method.POST, url, 
				new BaseHandler() {
			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				Status status = Status.parse(data);
				if(status.getType().equals("success")){
					Helper.showMsg(context, status.getContent());
					finish();
				}else{
					if(ValidateHelper.isEmpty(status.getContent())){
						Helper.showMsg(context, R.string.requestFail);
					}else{
						Helper.showMsg(context, status.getContent());
					}
				}
			}
			@Override
			protected void handleFail() {
				ProgressHelper.getInstance().cancel();
				Helper.showMsg(context, "请求失败，请重试");
			}
			@Override
			protected void handleConnect() {}
		});
		task.setParam("username", username);
		task.setParam("oldPass", signedOldPwd);
		task.setParam("newPass", signedNewPwd);
		task.setParam("captcha", code);
		task.setParam("enType", "");
		addRequest(task);
	}
}
