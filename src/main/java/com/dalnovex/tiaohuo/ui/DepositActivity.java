/*
 * Withdrawal screen. initData reads the user's name, mobile and balance from UserManager and an
 * optional account, bank and payee name from the intent. initView then shows these, locking the
 * bank fields when an account was passed; otherwise the user picks a card on BankCardActivity.
 * Each change to the amount asks the server for the fee and shows it. Submitting checks account,
 * amount and pay password in turn, fetches the server's RSA key, then posts the withdrawal with
 * five fields passed through RSAUtil.sign. On success the local balance is lowered by amount plus
 * fee and saved through UserManager.update.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.dalnovex.tiaohuo.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class DepositActivity extends BaseActivity implements View.OnClickListener {
    private User user;
    private Button subitBtn;
    private EditText amountEt;
    private EditText paypwdEt;
    /**
     * payPwd and amount are copied from the fields by commit and read later by cash and its
     * success handler, so they hold the values of the last submit.
     */
    private String payPwd = "";
    private String amount = "";
    private String mobile;
    private EditText feeEt;
    /**
     * Fee from the last handled calcfee reply; it stays 0 until one arrives and is subtracted from
     * the balance after a successful withdrawal.
     */
    private double fee;
    private String balance;
    private TextView usernameEt;
    private TextView banknameTv;
    private LinearLayout banknameLl;
    private String account;
    private String bank;
    private String name;
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        initTop(R.string.deposit_name, true, false, -1, false, -1);
        // initData runs before initView because initView reads account, bank and name to decide
        // whether to lock the bank fields.
        initData();
        initView();
    }

    @Override
    protected void initData() {
        user = UserManager.get();
        username = user.getName();
        mobile = user.getMobile();
        balance = String.valueOf(user.getBalance());
        Intent intent = getIntent();
        if (intent != null) {
            account = intent.getStringExtra("account");
            bank = intent.getStringExtra("bank");
            name = intent.getStringExtra("name");
        }
    }

    @Override
    protected void initView() {
        banknameLl = (LinearLayout) findViewById(R.id.deposit_banknameLl);
        banknameLl.setOnClickListener(this);
        banknameTv = (TextView) findViewById(R.id.deposit_banknameTv);
        banknameTv.setOnClickListener(this);
        usernameEt = (TextView) findViewById(R.id.deposit_bankusernameEt);
        amountEt = (EditText) findViewById(R.id.deposit_amountEt);
        amountEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each non-empty change sends its own fee request, and fee and the fee field hold
            // whichever reply is handled last; clearing the field sends none, so the previous fee
            // stays.
            @Override
            public void afterTextChanged(Editable s) {
                String amountStr = amountEt.getText().toString();
                if (!ValidateHelper.isEmpty(amountStr)) {
                    caclFee(amountStr);
                }
            }
        });
        paypwdEt = (EditText) findViewById(R.id.deposit_paypwdEt);

        subitBtn = (Button) findViewById(R.id.deposit_submitBtn);
        subitBtn.setOnClickListener(this);
        feeEt = (EditText) findViewById(R.id.deposit_feeEt);
        // Not focusable, so the fee field only displays server results.
        feeEt.setFocusable(false);
        // When the intent supplied an account, the payee and bank can't be changed here;
        // setOnClickListener above made these views clickable, so setClickable(false) has to come
        // after it.
        if (!ValidateHelper.isEmpty(account)) {
            usernameEt.setText(name);
            usernameEt.setTextColor(Color.GRAY);
            usernameEt.setClickable(false);
            banknameLl.setClickable(false);
            String bankStr = bank;
            // Only the first six characters of the bank name are shown; a name of six or fewer
            // characters is shown whole.
            if (bank != null && bank.length() > 6) {
                bankStr = bank.substring(0, 6);
            }
            banknameTv.setText(bankStr + "(" + formatCard(account) + ")");
            banknameTv.setTextColor(Color.GRAY);
            banknameTv.setClickable(false);
        }
    }

    /**
     * Masks a card number for display. Null or empty gives "", and fewer than 8 characters are
     * returned as they are. Longer numbers keep 4 characters at each end around "****", so
     * "6222020200112233" becomes "6222****2233" and an 8-character "12345678" becomes
     * "1234****5678" with nothing hidden.
     */
    private String formatCard(String card) {
        String resultStr = "";
        if (card == null) {
            return resultStr;
        }
        if (ValidateHelper.isEmpty(card)) {
            return resultStr;
        }
        if (card.length() < 8) {
            return card;
        }
        int cardLen = card.length();
        String head = card.substring(0, 4);
        String end = card.substring(cardLen - 4, cardLen);
        resultStr = head + "****" + end;
        return resultStr;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the card picker started in onClick; resultCode is not checked, so
        // any returned data replaces the payee, account and bank. Unlike the intent case, the bank
        // views are not locked, so another card can be picked.
        if (requestCode == 1 && data != null) {
            name = data.getStringExtra("name");
            account = data.getStringExtra("account");
            bank = data.getStringExtra("bank");

            usernameEt.setText(name);
            usernameEt.setClickable(false);
            String bankStr = bank;
            if (bank != null && bank.length() > 6) {
                bankStr = bank.substring(0, 6);
            }
            banknameTv.setText(bankStr + "(" + formatCard(account) + ")");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.deposit_banknameLl || id == R.id.deposit_banknameTv) {
            Intent intent = new Intent();
            intent.setClass(context, BankCardActivity.class);
            intent.putExtra("intentFlag", 1);
            startActivityForResult(intent, 1);
        } else if (id == R.id.deposit_submitBtn) {
            commit();
        }
    }

    /**
     * Checks run in order, and only the first empty value (account, then amount, then pay
     * password) is reported; emptiness is the only test before the key request starts.
     */
    private void commit() {

        // 账号
        if (ValidateHelper.isEmpty(account)) {
            Helper.showMsg(context, R.string.account_empty);
        } else {
            // 提现金额
            amount = amountEt.getText().toString();
            if (ValidateHelper.isEmpty(amount)) {
                Helper.showMsg(context, R.string.amount_empty);
            } else {
                // 支付密码
                payPwd = paypwdEt.getText().toString();
                if (ValidateHelper.isEmpty(payPwd)) {
                    Helper.showMsg(context, R.string.deposit_inputpaypwd);
                } else {
                    getToken();
                }
            }
        }
    }

    private void caclFee(String amount) {
        String url = Configs.host + "ajax/member/bank/calcfee.jhtml";
        RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {
            @Override
            protected void handleSuccess(String data) {
                Status status = Status.parse(data);
                // A non-success reply leaves fee and its field unchanged with no message; a
                // success whose content is not a number sets fee to 0.
                if (status.getType().equals("success")) {
                    String result = status.getContent();
                    Resources re = getResources();
                    try {
                        fee = Double.parseDouble(result);
                    } catch (Exception e) {
                        fee = 0.0d;
                    }
                    // The fee is shown as the double's text followed by the yuan string, so a
                    // reply of "2" shows "2.0" and then that string.
                    feeEt.setText(fee + re.getText(R.string.yuan).toString());
                }
            }

            @Override
            protected void handleFail() {
            }

            @Override
            protected void handleConnect() {
            }
        });
        task.setParam("method", "fast");
        task.setParam("amount", amount);
        addRequest(task);
    }

    /**
     * Fetches the server's RSA exponent and modulus before the withdrawal. The progress dialog
     * opened here stays up through cash(), whose handleConnect is empty and whose result handlers
     * close it. cash() is called only when both keys are present; else the dialog closes with the
     * failure message.
     */
    private void getToken() {
        String url = Configs.host + "common/public_key.jhtml";
        RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
            @Override
            protected void handleSuccess(String data) {
                try {
                    JSONObject o = new JSONObject(data);
                    String exponent = "";
                    String modulus = "";
                    if (o.has("exponent") && o.has("modulus")) {
                        exponent = o.getString("exponent");
                        modulus = o.getString("modulus");
                        cash(exponent, modulus);
                    } else {
                        // Calling handleFail directly closes the dialog opened in handleConnect
                        // and shows the failure text when either key is missing or the reply is
                        // not JSON.
                        handleFail();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleFail();
                }
            }

            @Override
            protected void handleFail() {
                ProgressHelper.getInstance().cancel();
                Helper.showMsg(context, "提交请求失败，请重试");
            }

            @Override
            protected void handleConnect() {
                ProgressHelper.getInstance().show(context, "正在提交请求，请稍候...", false);
            }
        });
        addRequest(task);
    }

    /**
     * 提现请求
     */
    private void cash(String exponent, String modulus) {
        String url = Configs.host + "ajax/member/bank/cash.jhtml";
        RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {
            @Override
            protected void handleSuccess(String data) {
                ProgressHelper.getInstance().cancel();
                Status status = Status.parse(data);
                if (status.getType().equals("success")) {
                    double balanceDb = user.getBalance();
                    // amount is the raw text from commit, parsed here; with a balance of 500.0,
                    // amount "100" and fee 2.0, the stored balance becomes 398.0. A failed
                    // withdrawal leaves the balance untouched.
                    balanceDb = balanceDb - Double.parseDouble(amount) - Double.parseDouble(String.valueOf(fee));
                    user.setBalance(balanceDb);

                    UserManager.update(user);

                    Helper.showMsg(context, R.string.deposit_success);
                    finish();
                } else {
                    // A failure shows the server's own message and keeps the screen open so the
                    // input can be corrected.
                    Helper.showMsg(context, status.getContent());
                }
            }

            @Override
            protected void handleFail() {
                ProgressHelper.getInstance().cancel();
                Helper.showMsg(context, "提交请求失败，请重试");
            }

            @Override
            protected void handleConnect() {
            }
        });

        // Bank, mobile, payer name, account and pay password go through RSAUtil.sign with the key
        // from getToken; method, amount and an empty enType are sent as plain text.
        task.setParam("bank", RSAUtil.sign(bank, exponent, modulus));
        task.setParam("mobile", RSAUtil.sign(mobile, exponent, modulus));
        task.setParam("payer", RSAUtil.sign(username, exponent, modulus));
        task.setParam("account", RSAUtil.sign(account, exponent, modulus));
        task.setParam("enPassword", RSAUtil.sign(payPwd, exponent, modulus));
        task.setParam("method", "general");
        task.setParam("amount", amount);
        task.setParam("enType", "");
        addRequest(task);
    }
}
