/*
 * Recharge screen: shows the logged-in user's name and a description page in a WebView, takes an
 * amount and posts it to the payment submit endpoint as a "recharge" with the
 * "unionpayMobilePlugin" plugin id. A "success" reply passes its content to startPay; any other
 * type shows a failure message. A payment result reaching onActivityResult is read from the
 * "pay_result" extra. Only "success" sets RESULT_OK and closes the screen, while "fail" and
 * "cancel" just show a message.
 */
package com.dalnovex.tiaohuo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.dalnovex.tiaohuo.view.CustomDialog;

import java.util.Timer;

import org.dalnovex.lib.util.AppUtils;

@SuppressLint("HandlerLeak")
public class ChargeActivity extends BaseActivity implements View.OnClickListener {
    private Timer timer;
    private EditText amountEt;
    private Button submitBtn;
    private TextView usernameTv;
    private CustomDialog dialog;
    private Button sureBtn;
    private Button cancelBtn;
    private TextView contentTv;
    private ProgressBar progressPb;
    private String username;
    private User user;
    private WebView descWeb;
    private String tn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);
        initTop(R.string.charge_name, true, false, -1, false, -1);
        initView();
    }

    @Override
    protected void initView() {
        usernameTv = (TextView) findViewById(R.id.charge_usernameTv);
        amountEt = (EditText) findViewById(R.id.charge_amountEt);
        submitBtn = (Button) findViewById(R.id.charge_submitBtn);
        submitBtn.setOnClickListener(this);
        // UserManager.get() is dereferenced at once, so this screen expects a logged-in user; the
        // name is read once when the view is built.
        user = UserManager.get();
        username = user.getUsername();
        usernameTv.setText(username);
        
        descWeb = (WebView) findViewById(R.id.descWeb);
        // The description page is loaded from Configs.host, so it follows the server chosen on the
        // settings screen.
        descWeb.loadUrl(Configs.host + "mobile/description.html");
    }

    @Override
    protected void initData() {
    }

    /**
     * 银联支付回调，处理支付结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // requestCode and resultCode are not checked: any result carrying data is read as a
        // payment result, and one without data is ignored, leaving the screen open.
        if (data == null) {
            return;
        }
        /*
         * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
         */
        String str = data.getExtras().getString("pay_result");
        // Matching ignores case; any other value falls through with no message.
        if (str.equalsIgnoreCase("success")) {
            Helper.showMsg(context, R.string.charge_paySuccess);
            setResult(RESULT_OK);
            finish();
        } else if (str.equalsIgnoreCase("fail")) {
            Helper.showMsg(context, R.string.charge_payFail);
        } else if (str.equalsIgnoreCase("cancel")) {
            Helper.showMsg(context, R.string.charge_cancelPay);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.charge_submitBtn) {
            String amountStr = amountEt.getText().toString();
            // Only emptiness is checked; the text is sent untrimmed, exactly as typed.
            if (ValidateHelper.isEmpty(amountStr)) {
                AppUtils.showMsg(this, "请输入充值金额");
            } else {
                paymentSubmit(amountStr);
            }
        }
    }
    
    public void paymentSubmit(String amount) {
        String url = Configs.host + "mobile/payment/submit.jhtml";
        RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {
            @Override
            protected void handleSuccess(String data) {
                ProgressHelper.getInstance().cancel();
                
                Status base = Status.parse(data);
                // The content of a success status is handed on to startPay as its only input.
                if (base.getType().equals("success")){
                	//提交成功，进行支付
                	startPay(base.getContent());
                } else{
                	Helper.showMsg(context, "支付失败");
                }          
            }

            @Override
            protected void handleFail() {
                // A network failure just closes the dialog, with no message to the user.
                ProgressHelper.getInstance().cancel();
            }

            @Override
            protected void handleConnect() {
            	ProgressHelper.getInstance().show(context, "支付中...", false);
            }
        });

        task.setParam("amount", amount);
        task.setParam("type", "recharge");
        task.setParam("paymentPluginId", "unionpayMobilePlugin");
        addRequest(task);
    }
    
}
