/*
 * Registers a new member by phone number, SMS verification code and area, and shows the current
 * user's share statistics and QR code. onCreate binds the views, fills the area from the signed-in
 * user and requests the share counts. getCode posts the number and, on success, starts a 60-second
 * countdown. A background Timer ticks, and timeHandler updates the code button on the main thread.
 * commit posts number, code and optional area id and closes the screen on success; selectArea and
 * onActivityResult replace the area, and onDestroy stops any running countdown.
 */
package com.dalnovex.tiaohuo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.model.User;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The timer and task fields are shared by startTimer, timeHandler and onDestroy, and are null
 * whenever no countdown runs.
 */
public class ExtensionActivity extends BaseActivity {

	private Button btnBack;
	private TextView txvHead;
	private EditText edtPhone;
	private EditText edtCode;
	private TextView txvArea;
	private Button btnCode;
	private Button btnCommit;
	private ImageView imgQrCode;
	private TextView txvMemberCount;
	private TextView txvSaleMoney;
	private TextView txvExtensionMoney;
	private String areaId;
	private String addr;
	
	private Timer timer;
    private TimerTask task;
    /**
     * Seconds left in the countdown; the TimerTask decrements it on the timer thread and
     * timeHandler reads it on the main thread.
     */
    private int timeLength = 60;
    private LinearLayout linearShare;
    private TextView txvShare;
    /**
     * Stays empty until getShareCount receives a "qrcode" value, so sharing before then passes an
     * empty string.
     */
    private String qrCode = "";
	
	/**
	 * Receives the TimerTask's messages on the main thread, since the button cannot be changed
	 * from the timer thread: 0x0100 ends the countdown and 0x0200 shows the seconds left.
	 */
	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x0100:
				btnCode.setEnabled(true);
				btnCode.setText(R.string.getcode);
				task.cancel();
				timer.cancel();
				task = null;
				// Nulling both fields lets onDestroy skip cancelling a countdown that has already
				// finished.
				timer = null;
				break;
			case 0x0200:
				btnCode.setText("("+timeLength+")");
				break;
			}
		}
	};
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extension);
		initView();
		initData();
	}
	
	@Override
	protected void onDestroy() {
		if(task != null){
			task.cancel();
			task = null;
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		if (id == R.id.btn_code) {
			getCode();
		} else if (id == R.id.btn_commit) {
			commit();
		} else if (id == R.id.txv_area) {
			selectArea();
		} else if (id == R.id.img_qr_code || id == R.id.txv_share) {
			// Both the QR image and the share text open the same share action, with qrCode passed
			// as each of the last two arguments.
			Helper.showShare(context, "跟着我一起加入吧，提升您朋友圈的商业价值" , "惊喜不断，快快加入喔",qrCode,qrCode);
		} else if (id == R.id.btn_back) {
			this.finish();
		}
	}

	@Override
	protected void initView() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		txvHead = (TextView) findViewById(R.id.txv_head);
		txvHead.setText(R.string.extension);
		edtPhone = (EditText) findViewById(R.id.edt_phone);
		edtCode = (EditText) findViewById(R.id.edt_code);
		txvArea = (TextView) findViewById(R.id.txv_area);
		txvArea.setOnClickListener(this);
		btnCode = (Button) findViewById(R.id.btn_code);
		btnCode.setOnClickListener(this);
		btnCommit = (Button) findViewById(R.id.btn_commit);
		btnCommit.setOnClickListener(this);
		imgQrCode = (ImageView) findViewById(R.id.img_qr_code);
		imgQrCode.setOnClickListener(this);
		txvMemberCount = (TextView) findViewById(R.id.txv_member_count);
		txvSaleMoney = (TextView) findViewById(R.id.txv_sale_money);
		txvExtensionMoney = (TextView) findViewById(R.id.txv_extension_money);
		linearShare = (LinearLayout) findViewById(R.id.linear_share);
		linearShare.setVisibility(View.GONE);
		txvShare = (TextView) findViewById(R.id.txv_share);
		txvShare.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		User user = UserManager.get();
		// With no area on the user, areaId stays null, and commit then sends no areaId.
		if(user.getArea() != null){
			areaId = user.getArea().getId()+"";
			addr = user.getArea().getFullName();
			txvArea.setText(user.getArea().getFullName());
		}else{
			txvArea.setText("未知区域");
		}
		// The share panel stays hidden until this request reports success.
		getShareCount();
	}
	
	
	/**
	 * Validates the number locally first: an empty number and a badly formed number each show
	 * their own message, and only a valid number reaches the server.
	 */
	private void getCode() {
		String mobile = edtPhone.getText().toString();
		
		if(ValidateHelper.isEmpty(mobile)){
			Helper.showMsg(context, R.string.inputmobile);
		}else if(!ValidateHelper.isMobilePhone(mobile)){
			Helper.showMsg(context, R.string.mobile_wrong);
		}else {
			String url = Configs.host + "ajax/register/send_mobile.jhtml";
			// This local task shadows the TimerTask field of the same name, so the field is not
			// touched here.
			RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {
				@Override
				protected void handleConnect() {
					ProgressHelper.getInstance().show(context, "请求发送验证码", false);
				}

				@Override
				protected void handleSuccess(String data) {
					ProgressHelper.getInstance().cancel();
				    Status status = Status.parse(data);
				    // The countdown starts only on a "success" type; otherwise the server's
				    // content is shown, or a generic failure text if it is empty.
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
			});
			task.setParam("mobile", mobile);
			addRequest(task);
		}
	}
	
	/**
	 * The button stays disabled for the whole countdown, so no second timer can be started while
	 * one runs.
	 */
	private void startTimer(){
		btnCode.setEnabled(false);
		timeLength = 60;
		timer = new Timer();
		task = new TimerTask() {				
			@Override
			public void run() {
				--timeLength;
				if(timeLength <= 0){
					timeHandler.sendEmptyMessage(0x0100);
				}else{
					timeHandler.sendEmptyMessage(0x0200);
				}
			}
		};
		// With no initial delay the first tick runs at once: 60 becomes 59 and the button shows
		// (59). About 59 seconds later timeLength reaches 0 and 0x0100 re-enables it.
		timer.schedule(task, 0, 1000);
	}
	
	
	/**
	 * Checks run in this order: number present, number well formed, code present, each returning
	 * early with its own message.
	 */
	private void commit() {
		String mobile = edtPhone.getText().toString();
		if(TextUtils.isEmpty(mobile)){
			Helper.showMsg(context, R.string.inputmobile);
			return;
		}
		
		if(!ValidateHelper.isMobilePhone(mobile)){
			Helper.showMsg(context, R.string.mobile_wrong);
			return;
		}
		
		String code = edtCode.getText().toString();
		if(TextUtils.isEmpty(code)){
			Helper.showMsg(context, "请输入验证码");
			return;
		}
		
		String url = Configs.host + "ajax/register.jhtml";
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {
			@Override
			protected void handleConnect() {
				ProgressHelper.getInstance().show(context, "请求发送验证码", false);
			}

			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
			    Status status = Status.parse(data);
			    if(status.getType().equals("success")){
			    	Helper.showMsg(context, "注册成功");
			    	// Closing the screen on success also ends it through onDestroy, which cancels
			    	// any countdown still running.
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
		});
		task.setParam("mobile", mobile);
		task.setParam("securityCode", code);
		if(!TextUtils.isEmpty(areaId)){
			task.setParam("areaId", areaId);
		}
		addRequest(task);
	}
	
	private void selectArea(){
		Intent intent = new Intent();
		intent.setClass(context, SelectAreaActivity.class);
		// Request code 6 is the value onActivityResult matches to accept the chosen area.
		startActivityForResult(intent, 6);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes leave the current area unchanged.
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == 6) {
				addr = data.getStringExtra("name");
				areaId = data.getStringExtra("id");
				txvArea.setText(addr);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Expects a top-level object whose "message" field is itself a JSON string containing "type".
	 * Only a "success" type shows the share panel and fills it.
	 */
	private void getShareCount() {
		String url = Configs.host + "ajax/member/share_count.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			@Override
			protected void handleConnect() {

			}

			@Override
			protected void handleSuccess(String data) {
				try {
					JSONObject json = new JSONObject(data);
					if (json.has("message")) {
						JSONObject message = new JSONObject(json.getString("message"));
						String type = message.getString("type");
						if(type.equals("success")){
							linearShare.setVisibility(View.VISIBLE);
							// A missing count shows 0, and the two money fields likewise fall back
							// to 0.
							if(json.has("share") && !json.getString("share").equals(null)){
								txvMemberCount.setText(json.getString("share")+"");
							}else{
								txvMemberCount.setText("0");
							}
							if(json.has("amount") && !json.getString("amount").equals(null)){
								txvSaleMoney.setText("消费金额:"+json.getString("amount"));
							}else{
								txvSaleMoney.setText("消费金额:0");
							}
							// Without "qrcode" the image and the shared qrCode keep their previous
							// values.
							if(json.has("qrcode") && !json.getString("qrcode").equals(null)){
								qrCode = json.getString("qrcode");
								ImageManager.from(context).displayImage(imgQrCode,
										qrCode, R.drawable.logo);
							}
							if(json.has("rebate") && !json.getString("rebate").equals(null)){
								txvExtensionMoney.setText("分润金额:"+json.getString("rebate"));
							}else{
								txvExtensionMoney.setText("分润金额:0");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void handleFail() {

			}
		});
		addRequest(task);
	}

}
