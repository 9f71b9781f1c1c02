/*
 * Edits one profile field per launch, chosen by the numeric "type" extra, while the "ext" extra
 * carries the field's current value for prefilling and for detecting unchanged input. initData
 * must run before initTop and initView, since the title and the section made visible both branch
 * on type. Types 1 to 3 post straight to the profile edit endpoint. Types 4 and 5 first request a
 * verification code, which starts a 60-second countdown whose Timer ticks reach the buttons
 * through timeHandler, and then post the code to the bind endpoint. On a success status the shared
 * user object is updated through UserManager and the activity finishes.
 */
package com.dalnovex.tiaohuo.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.model.User;
import com.dalnovex.tiaohuo.view.YYYYmmDD;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 说明：此activity有多个功能
 * 1：修改姓名，用户名不可修改
 * 2：修改性别
 * 3：修改出生日期
 * 4：绑定手机
 * 5：绑定邮箱
 */
public class UpdateUserInfoActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Loaded once in initData; every success handler mutates this same object and passes it to
	 * UserManager.update.
	 */
	private User user;

	private String username;
	private Button submitBtn;
	/**
	 * Set from the "type" extra; values outside 1 to 5 leave every optional section hidden, set no
	 * title, and make the submit button do nothing.
	 */
	private int type;
	private EditText nameEt;
	private RadioGroup genderRb;
	private RadioButton manRb;
	private RadioButton womanRb;


	private YYYYmmDD birthLl;
	private LinearLayout nameLl;
	private LinearLayout mobileLl;
	private LinearLayout emailLl;

	/*邮箱，手机绑定*/
	private EditText mobileEt;
	private EditText mobileCodeEt;
	private Button mobileCodeBtn;
	private EditText emailEt;
	private EditText emailCodeEt;
	private Button emailCodeBtn;
	private String mobile;
	private String email;

	/**
	 * The timer and its task exist only from startTimer until the timeout message or onDestroy,
	 * both of which cancel them and null them out.
	 */
	private TimerTask task;
	private Timer timer;
	/**
	 * Seconds left before the code button is enabled again; reset to 60 in startTimer and
	 * decremented on the timer thread.
	 */
	private int timeLength = 60;
	private String getCodeAgain;

	/**
	 * The current value of the edited field as the caller passed it; initView turns null into "".
	 */
	private String extValue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updateuserinfo);
		// Runs first because initTop and initView both read type.
		initData();
		initTop(R.string.password_name_update, true, false,-1,false,-1);
		initView();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Only the binding modes can start a timer; cancelling here stops ticks from posting to
		// timeHandler after the activity is gone.
		if(type == 4 || type == 5){
			if (task != null) {
				task.cancel();
				task = null;
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	/**
	 * The title argument is ignored and the title resource is chosen from type, so this only works
	 * after initData has set type.
	 */
	@Override
	public void initTop(int title, boolean showLeft, boolean showRight1, int icon1,
			boolean showRight2, int icon2) {
		if(type == 1){
			super.initTop(R.string.update_name_name, true, false, -1, false, -1);
		}else if(type == 2){
			super.initTop(R.string.update_gender_name, true, false, -1, false, -1);
		}else if(type == 3){
			super.initTop(R.string.update_birth_name, true, false, -1, false, -1);
		}else if(type == 4){
			super.initTop(R.string.update_mobile_name, true, false, -1, false, -1);
		}else if(type == 5){
			super.initTop(R.string.update_email_name, true, false, -1, false, -1);
		}
	}

	@Override
	protected void initData() {
		// parseInt throws NumberFormatException when the extra is missing or not numeric, so
		// callers must pass type as a numeric string.
		type = Integer.parseInt(getIntent().getStringExtra("type"));
		extValue = getIntent().getStringExtra("ext");
		user = UserManager.get();
		username = user.getUsername();
		getCodeAgain = getString(R.string.getcodeagain);
	}

	@Override
	protected void initView() {
		// Normalising to "" lets the later extValue.equals checks run without a null receiver.
		if(TextUtils.isEmpty(extValue)){
			extValue = "";
		}
		submitBtn = (Button) findViewById(R.id.update_submitBtn);
		submitBtn.setOnClickListener(this);
		if(type ==1){
			nameLl = (LinearLayout) findViewById(R.id.update_usernameLl);
			nameEt = (EditText) findViewById(R.id.update_usernameEt);
			nameLl.setVisibility(View.VISIBLE);
			nameEt.setText(extValue);
		}else if(type == 2){
			genderRb = (RadioGroup) findViewById(R.id.update_genderRg);
			manRb = (RadioButton) findViewById(R.id.update_manRb);
			womanRb = (RadioButton) findViewById(R.id.update_womanRb);
			genderRb.setVisibility(View.VISIBLE);
			// Only the exact string "female" checks the woman button; any other value, including
			// "", defaults to man.
			if(extValue.equals("female")){
				womanRb.setChecked(true);
			}else{
				manRb.setChecked(true);
			}
		}else if(type == 3){
			birthLl = (YYYYmmDD) findViewById(R.id.update_birthLl);
			birthLl.setVisibility(View.VISIBLE);
			birthLl.setDate(extValue);
		}else if(type == 4){
			mobileLl = (LinearLayout) findViewById(R.id.update_mobileLl);
			mobileEt = (EditText) findViewById(R.id.update_mobileEt);
			mobileLl.setVisibility(View.VISIBLE);
			// The mobile field starts empty instead of showing ext, so binding always needs a
			// freshly typed number; the email branch does the same.
			mobileEt.setText("");
			mobileCodeBtn = (Button) findViewById(R.id.update_mobile_codeBtn);
			mobileCodeBtn.setOnClickListener(this);
			mobileCodeEt = (EditText) findViewById(R.id.update_mobile_codeEt);
		}else if(type == 5){
			emailLl = (LinearLayout) findViewById(R.id.update_emailLl);
			emailEt = (EditText) findViewById(R.id.update_emailEt);
			emailLl.setVisibility(View.VISIBLE);
			emailEt.setText("");
			emailCodeBtn = (Button) findViewById(R.id.update_email_codeBtn);
			emailCodeBtn.setOnClickListener(this);
			emailCodeEt = (EditText) findViewById(R.id.update_email_codeEt);
		}
		if(type != 4 && type != 5){
			submitBtn.setText(R.string.update_submit);
		}else{
			submitBtn.setText(R.string.update_bind);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.update_submitBtn){
			// The username goes with every profile edit, next to the single changed field.
			Map<String,String> params = new HashMap<>();
			params.put("username",username);
			if(type ==1){
				String usernameEtTem = nameEt.getText().toString();
				if(ValidateHelper.isEmpty(usernameEtTem)){
					Helper.showMsg(context,R.string.authenticate_inputusername);
				}else{
					// Example: ext "Abc" with the field still "Abc" shows the not-changed message
					// and sends nothing.
					if(extValue.equals(usernameEtTem)){
						Helper.showMsg(context,R.string.update_notchanged);
					}else{
						params.put("name",usernameEtTem);
						updateUserInfo(params);
					}
				}
			}else if(type ==2){
				String gender = manRb.isChecked()? "male" : "female";
				if(extValue.equals(gender)){
					Helper.showMsg(context,R.string.update_notchanged);
				}else{
					// Gender is compared as "male"/"female" text but sent as "0" for man and "1"
					// for woman; ext "female" with man checked sends sex=0.
					params.put("sex",manRb.isChecked()?"0" : "1");
					updateUserInfo(params);
				}
			}else if(type == 3){
				// The date from the custom picker is compared as a string with ext, so it must use
				// the same format for an unchanged date to be detected.
				String birth = birthLl.getText();
				if(extValue.equals(birth)){
					Helper.showMsg(context, R.string.update_notchanged);
				}else{
					params.put("birth",birth);
					updateUserInfo(params);
				}
			}else if(type == 4){
				bindMobile();
			}else if(type == 5){
				bindEmail();
			}
		}else if(id == R.id.update_mobile_codeBtn){
			sendMobileCode();
		}else if(id == R.id.update_email_codeBtn){
			sendMailCode();
		}
	}

	/**
	 * TIME_OUT is 0x100 (256) and TIME_COUNT is 0x200 (512), the literals matched in timeHandler's
	 * switch.
	 */
	private int TIME_OUT = 0X100;
	private int TIME_COUNT = 0X200;

	/**
	 * Created during field initialisation, so it is bound to the main thread's looper and the
	 * TimerTask, which runs on the Timer thread, changes buttons only through messages.
	 */
	private Handler timeHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Countdown finished: the code button for this mode is enabled again with its normal
			// label, and the timer is torn down so a new code request can start a fresh one.
			case 256:
				if (type == 4) {
					mobileCodeBtn.setEnabled(true);
					mobileCodeBtn.setText(R.string.getcode);
				} else if (type == 5) {
					emailCodeBtn.setEnabled(true);
					emailCodeBtn.setText(R.string.getcode);
				}
				if (task != null) {
					task.cancel();
					task = null;
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				break;
			// Each tick relabels the button as the "get code again" text followed by the remaining
			// seconds in parentheses.
			case 512:
				if(type == 4){
					mobileCodeBtn.setText(getCodeAgain + "(" + timeLength
							+ ")");
				}else if(type == 5){
					emailCodeBtn.setText(getCodeAgain + "(" + timeLength
							+ ")");
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Disables the code button for the current mode, then schedules one-second ticks that count
	 * timeLength down.
	 */
	private void startTimer() {
		if(type == 4){
			mobileCodeBtn.setEnabled(false);
		}else if(type == 5){
			emailCodeBtn.setEnabled(false);
		}
		// restart the countdown for every new code request
		timeLength = 60;
		timer = new Timer();

		task = new TimerTask() {
			public void run() {
				timeLength -= 1;
				if (timeLength <= 0) {
					timeHandler.sendEmptyMessage(TIME_OUT);

				} else {
					timeHandler.sendEmptyMessage(TIME_COUNT);
				}
			}
		};
		// Zero delay and a 1000 ms period: the first run at once drops 60 to 59, and the run 59
		// seconds later reaches 0 and sends TIME_OUT, so the button stays disabled for about 59
		// seconds.
		timer.schedule(task, 0, 1000);
	}

	private void updateUserInfo(Map<String,String> params){
		String url = Configs.uic + "uic/user/editInfo.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST,url,params,new BaseHandler(){
			@Override
			protected void handleConnect() {

			}

			@Override
			protected void handleSuccess(String json) {
				Status status = Status.parse(json);
				if(status.getType().equals("success")){
					Helper.showMsg(context,status.getContent());
					// The params map is gone by now, so the new values are read back from the
					// widgets; types 4 and 5 never reach this request.
					switch (type){
						case 1:
							user.setName(nameEt.getText().toString());
							break;
						case 2:
							String gender = manRb.isChecked() ? "male" : "female";
							user.setGender(gender);
							break;
						case 3:
							user.setBirth(birthLl.getText());
							break;
						default:
							break;
					}
					UserManager.update(user);
					finish();
				}else{
					// A failure status with empty content falls back to the generic request-failed
					// string.
					if(ValidateHelper.isEmpty(status.getContent())){
						Helper.showMsg(context,R.string.requestFail);
					}else{
						Helper.showMsg(context, status.getContent());
					}
				}
			}

			// A network failure shows nothing, so the user stays on the form and may submit again.
			@Override
			protected void handleFail() {

			}
		});
		addRequest(task);
	}

	/**
	 * The checks run in order (empty number, bad format, empty code) and only the first failure is
	 * shown; the request is sent only when all three pass.
	 */
	private void bindMobile(){
		String mobileCode = mobileCodeEt.getText().toString();
		String mobileTem = mobileEt.getText().toString();
		if(ValidateHelper.isEmpty(mobileTem)){
			Helper.showMsg(context,R.string.inputmobile);
		}else if(!ValidateHelper.isMobilePhone(mobileTem)){
			Helper.showMsg(context, R.string.mobile_wrong);
		}else if(ValidateHelper.isEmpty(mobileCode)){
			Helper.showMsg(context,R.string.inputcode);
		}else{
			Map<String,String> params = new HashMap<>();
			params.put("bindNo",mobileTem);
			params.put("type","mobile");
			params.put("captcha",mobileCode);
			updateBind("mobile",params);
		}
	}

	private void bindEmail(){
		String emailCode = emailCodeEt.getText().toString();
		String emailTem = emailEt.getText().toString();
		if(ValidateHelper.isEmpty(emailTem)){
			Helper.showMsg(context,R.string.inputemail);
		}else if(!ValidateHelper.isEmail(emailTem)){
			Helper.showMsg(context,R.string.email_wrong);
		}else if(ValidateHelper.isEmpty(emailCode)){
			Helper.showMsg(context,R.string.inputcode);
		}else{
			Log.d("lhs", "email = " + emailTem);
			Map<String,String> params = new HashMap<>();
			params.put("bindNo",emailTem);
			params.put("type","email");
			params.put("captcha",emailCode);
			updateBind("email",params);
		}
	}

	/**
	 * The type parameter shadows the field and holds "mobile" or "email", which picks the bind
	 * flag set on success.
	 */
	private void updateBind(final String type,Map<String,String> params){
		String url = Configs.uic + "uic/user/bindUpdate.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST,url,params,new BaseHandler(){
			@Override
			protected void handleConnect() {

			}

			@Override
			protected void handleSuccess(String json) {
				Status status = Status.parse(json);
				if(status.getType().equals("success")){
					Helper.showMsg(context, status.getContent());
					if(type.equals("email")){
						// The flag is set to the literal "binded" rather than to the bound
						// address.
						user.setBindEmail("binded");
					}else if(type.equals("mobile")){
						user.setBindMobile("binded");
					}
					UserManager.update(user);
					finish();
				}else{
					if (ValidateHelper.isEmpty(status.getContent())) {
						Helper.showMsg(context, R.string.requestFail);
					} else {
						Helper.showMsg(context, status.getContent());
					}
				}
			}

			@Override
			protected void handleFail() {

			}
		});
		addRequest(task);
	}

	/**
	 * Checks only the number (the code field is not needed yet) and posts it with the username; a
	 * success status starts the countdown, and a failure leaves the button enabled for a retry.
	 */
	private void sendMobileCode(){
		String mobileTem = mobileEt.getText().toString();
		if(ValidateHelper.isEmpty(mobileTem)){
			Helper.showMsg(context,R.string.inputmobile);
		}else if(!ValidateHelper.isMobilePhone(mobileTem)){
			Helper.showMsg(context,R.string.mobile_wrong);
		}else{
			String url =Configs.uic + "uic/user/send_mobile.jhtml";
			RequestDataTask sendMobile = new RequestDataTask(RequestDataTask.Method.POST,url,new BaseHandler(){
				@Override
				protected void handleConnect() {
					ProgressHelper.getInstance().show(context,"请求发送验证码",false);
				}

				@Override
				protected void handleSuccess(String json) {
					ProgressHelper.getInstance().cancel();
					Status status = Status.parse(json);
					if(status.getType().equals("success")){
						startTimer();
					}else{
						if(ValidateHelper.isEmpty(status.getContent())){
							Helper.showMsg(context,R.string.requestFail);
						}else{
							Helper.showMsg(context,status.getContent());
						}
					}
				}

				@Override
				protected void handleFail() {
					ProgressHelper.getInstance().cancel();
					Helper.showMsg(context,"请求失败，请重试");
				}
			});
			sendMobile.setParam("mobile",mobileTem);
			sendMobile.setParam("username",username);
			addRequest(sendMobile);
		}
	}

	/**
	 * Same flow as sendMobileCode for the email address, with the task variable still named
	 * sendMobile.
	 */
	private void sendMailCode(){
		String emailTem = emailEt.getText().toString();
		if(ValidateHelper.isEmpty(emailTem)){
			Helper.showMsg(context,R.string.inputemail);
		}else if(!ValidateHelper.isEmail(emailTem)){
			Helper.showMsg(context,R.string.email_wrong);
		}else{
			String url =Configs.uic + "uic/user/send_email.jhtml";
			RequestDataTask sendMobile = new RequestDataTask(RequestDataTask.Method.POST,url,new BaseHandler(){
				@Override
				protected void handleConnect() {
					ProgressHelper.getInstance().show(context,"请求发送验证码",false);
				}

				@Override
				protected void handleSuccess(String json) {
					ProgressHelper.getInstance().cancel();
					Status status = Status.parse(json);
					if(status.getType().equals("success")){
						startTimer();
					}else{
						if(ValidateHelper.isEmpty(status.getContent())){
							Helper.showMsg(context,R.string.requestFail);
						}else{
							Helper.showMsg(context,status.getContent());
						}
					}
				}

				@Override
				protected void handleFail() {
					ProgressHelper.getInstance().cancel();
					Helper.showMsg(context, "请求失败，请重试");
				}
			});
			sendMobile.setParam("email",emailTem);
			sendMobile.setParam("username",username);
			addRequest(sendMobile);
		}
	}
}
