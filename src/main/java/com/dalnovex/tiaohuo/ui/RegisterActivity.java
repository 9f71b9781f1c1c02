/*
 * Runs a registration screen: it checks the mobile number, asks the server to send a verification
 * code, then posts the registration form. A successful code request starts a one-second countdown
 * on a Timer thread, which posts messages to timeHandler so the code button's text and enabled
 * state change on the UI thread. An area must first be picked in SelectAreaActivity, whose result
 * fills areaId. After a successful registration, the mobile number and password go back to the
 * calling activity as its result, and this screen closes.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.Status;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * 类描述
 * 注册
 * <p>
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText pwdEt, comfirPwdEt, codeEt, mobileNumEt;
    private Button getCodeBtn, rigisterBtn;
    private TextView protocolTv, areaTv;
    /**
     * Seconds left in the countdown. The timer thread decrements it, and timeHandler reads it when
     * building the button label.
     */
    private int timeLength = 60;
    private Timer timer;
    private TimerTask task;
    /**
     * getCodeAgain is the label prefix loaded in initView. areaId stays null until a selection
     * returns a non-empty id, and regist refuses to send without it.
     */
    private String getCodeAgain, areaId;
    /**
     * Receives the timer task's messages: 0x100 ends the countdown and 0x200 refreshes the label.
     */
    private Handler timeHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0x100:
                    getCodeBtn.setEnabled(true);
                    getCodeBtn.setText(R.string.getcode);
                    // Clearing both references lets onDestroy's null checks skip them, and lets
                    // startTimer create a fresh pair on the next request.
                    task.cancel();
                    timer.cancel();
                    task = null;
                    timer = null;
                    break;

                case 0x200:
                    // For example, with timeLength at 42 the label is the prefix followed by
                    // "(42)".
                    getCodeBtn.setText(getCodeAgain + "(" + timeLength + ")");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initTop(R.string.register_name, true, false, -1, false, -1);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Stops a countdown that is still running when the screen closes, so the timer thread
        // stops posting to this handler.
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled selection leaves the chosen area unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 0x01 is the request code used when opening SelectAreaActivity in onClick.
                case 0x01:
                    String name = data.getStringExtra("name");
                    String id = data.getStringExtra("id");
                    // An empty name or id keeps whatever was shown or stored before.
                    if (!ValidateHelper.isEmpty(name))
                        areaTv.setText(name);
                    if (!ValidateHelper.isEmpty(id))
                        areaId = id;
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void initView() {
        // Loaded once here, so each countdown tick reuses the string instead of reading the
        // resource again.
        getCodeAgain = getString(R.string.getcodeagain);

        pwdEt = (EditText) findViewById(R.id.register_passwordEt);
        comfirPwdEt = (EditText) findViewById(R.id.register_comfirpwdEt);
        mobileNumEt = (EditText) findViewById(R.id.register_mobileEt);
        codeEt = (EditText) findViewById(R.id.register_codeEt);
        getCodeBtn = (Button) findViewById(R.id.register_codeBtn);
        getCodeBtn.setOnClickListener(this);
        rigisterBtn = (Button) findViewById(R.id.register_registerBtn);
        rigisterBtn.setOnClickListener(this);
        protocolTv = (TextView) findViewById(R.id.register_remindToProtocolTv);
        protocolTv.setOnClickListener(this);

        // Last 6 characters of the hint are the protocol link text
        String protocolHint = protocolTv.getText().toString();
        // The hint must have at least six characters, or substring throws. For example, a
        // 10-character hint gives the first four in bold gray and the last six bold and underlined
        // in the second colour.
        protocolHint = "<font color='#808080'><b>" + protocolHint.substring(0, protocolHint.length() - 6) + "</b></font><u><font"
                + " color='#c4975c'><b>" + protocolHint.substring(protocolHint.length() - 6) + "</b></font></u>";
        protocolTv.setText(Html.fromHtml(protocolHint));

        areaTv = (TextView) findViewById(R.id.register_areaTv);
        areaTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.register_codeBtn) {
            getCode();
        } else if (id == R.id.register_registerBtn) {
            regist();
        } else if (id == R.id.register_areaTv) {
            Intent intent = new Intent();
            intent.setClass(context, SelectAreaActivity.class);
            // The chosen area comes back through onActivityResult under the same request code.
            startActivityForResult(intent, 0x01);
        }
    }

    private void startTimer() {
        // The button stays disabled until the 0x100 message is handled, so another code request
        // cannot start a second timer over this one.
        getCodeBtn.setEnabled(false);
        // Restart the countdown for each new code request
        timeLength = 60;
        timer = new Timer();
        task = new TimerTask() {

            @Override
            public void run() {
                timeLength--;
                if (timeLength <= 0)
                    timeHandler.sendEmptyMessage(0x100);
                else
                    timeHandler.sendEmptyMessage(0x200);
            }
        };
        // With zero delay the first tick runs at once: 60 drops to 59 and the label shows (59)
        // right away. Fifty-nine seconds later the value reaches 0 and the button is restored.
        timer.schedule(task, 0, 1000);
    }

    @Override
    protected void initData() {
    }

    private void getCode() {
        final String mobile = mobileNumEt.getText().toString();

        // The code is requested only when the number is present and passes the mobile format
        // check. Otherwise a message names the problem.
        if (ValidateHelper.isEmpty(mobile))
            Helper.showMsg(context, R.string.inputmobile);
        else if (!ValidateHelper.isMobilePhone(mobile))
            Helper.showMsg(context, R.string.mobile_wrong);
        else {
            String url = Configs.uic + "uic/user/send_mobile.jhtml";
            // The progress dialog opened in handleConnect is dismissed in both handleSuccess and
            // handleFail.
            RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {
                @Override
                protected void handleSuccess(String msg) {
                    ProgressHelper.getInstance().cancel();
                    Status status = Status.parse(msg);
                    // The countdown starts only when the server reports success. Otherwise the
                    // server's message is shown, or a generic failure string when that message is
                    // empty.
                    if (status.getType().equals("success")) {
                        startTimer();
                    } else {
                        if (ValidateHelper.isEmpty(status.getContent()))
                            Helper.showMsg(context, R.string.requestFail);
                        else
                            Helper.showMsg(context, status.getContent());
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
            task.setParam("mobile", mobile);
            // Only the mobile number identifies the user here, and username is sent empty.
            task.setParam("username", "");
            addRequest(task);
        }
    }

    private void regist() {
        final String mobile = mobileNumEt.getText().toString();
        // Checks run in order and stop at the first failure: mobile present, mobile format,
        // password present, confirmation matches, area chosen, code present.
        if (ValidateHelper.isEmpty(mobile))
            Helper.showMsg(context, R.string.inputmobile);
        else if (!ValidateHelper.isMobilePhone(mobile))
            Helper.showMsg(context, R.string.mobile_wrong);
        else {
            final String password = pwdEt.getText().toString();
            if (ValidateHelper.isEmpty(password))
                Helper.showMsg(context, R.string.inputpassword);
            else if (!password.equals(comfirPwdEt.getText().toString()))
                Helper.showMsg(context, R.string.two_differenet);
            else if (ValidateHelper.isEmpty(areaId))
                Helper.showMsg(context, R.string.register_toselectarea);
            else {
                String code = codeEt.getText().toString();
                if (ValidateHelper.isEmpty(code))
                    Helper.showMsg(context, R.string.inputcode);
                else {
                    String url = Configs.uic + "uic/user/register.jhtml";
                    RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {
                        @Override
                        protected void handleSuccess(String msg) {
                            ProgressHelper.getInstance().cancel();
                            Status status = Status.parse(msg);
                            if (status.getType().equals("success")) {
                                Helper.showMsg(context, R.string.register_registerSuccess);
                                // Hands the mobile number and password to the caller under
                                // RESULT_OK, and finish closes this screen.
                                Intent intent = new Intent();
                                intent.putExtra("username", mobile);
                                intent.putExtra("password", password);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                if (!ValidateHelper.isEmpty(status.getContent()))
                                    Helper.showMsg(context, status.getContent());
                                else
                                    Helper.showMsg(context, R.string.register_registerFial);
                            }
                        }

                        @Override
                        protected void handleFail() {
                            // Only dismisses the progress dialog. Unlike getCode, no message is
                            // shown here.
                            ProgressHelper.getInstance().cancel();
                        }

                        @Override
                        protected void handleConnect() {
                        }
                    });
                    // The mobile number is sent as both username and mobile, email and Extension
                    // go empty, and captcha carries the code the user typed.
                    task.setParam("username", mobile);
                    task.setParam("mobile", mobile);
                    task.setParam("email", "");
                    task.setParam("areaId", areaId);
                    task.setParam("password", password);
                    task.setParam("captcha", code);
                    task.setParam("Extension", "");
                    addRequest(task);
                }
            }
        }
    }
}
