/*
 * Lets the user change an order's goods price and freight and sends both to the server. initData
 * reads an OrderDetail and a trade id from the launching intent, splits the order amount into
 * goods price and freight, and fills the two fields. Each text change in either field, including
 * those made by initData, recalculates the total label. The complete button parses the fields into
 * the amount and cargoFee fields and posts them with the trade id to update_price. A progress
 * dialog shows while the request connects, and the screen closes when the server answers with a
 * "success" status.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.OrderDetail;
import com.dalnovex.tiaohuo.model.Status;

import java.math.BigDecimal;

/**
 * 修改价格
 * 
 */
public class ChangePriceActivity extends BaseActivity {
    private EditText edtPrice;
    private EditText edtCargoFee;
    private Button   btnComplete;
    private Button   btnBack;
    private TextView txvTotalPrice;

    /** 商品金额 */
    private double   amount;

    /** 运费 */
    private double   cargoFee;

    /**
     * Trade id from the intent extra "id", sent unchanged as the tradeId parameter; it stays null
     * if the extra is absent.
     */
    private String   tradeId;
    private OrderDetail detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_price);
        // initView must run first: initData calls setText on the fields that initView looks up,
        // and the watchers installed there turn those calls into a total.
        initView();
        initData();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_complete) {
            complete();
        }
    }

    @Override
    protected void initView() {
        txvTotalPrice = (TextView) findViewById(R.id.txv_total_price);
        edtPrice = (EditText) findViewById(R.id.edt_price);
        // Recomputing on every change keeps the total label in step with typing and also fills it
        // when initData sets the fields.
        edtPrice.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                total();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edtCargoFee = (EditText) findViewById(R.id.edt_cargo_fee);
        edtCargoFee.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                total();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btnComplete = (Button) findViewById(R.id.btn_complete);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnComplete.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }

    /**
     * 计算总价
     */
    private void total() {
        // Each empty field, or one not yet a number (a lone "." while typing), counts as 0. The
        // label shows the sum (in decimal, so "55.1" and "6.2" give "61.3") as a double's text,
        // so "100" and "20" display "120.0".
        double price = 0.0d;
        // Local values shadow the amount and cargoFee fields, so recalculating the label never
        // changes what complete will send.
        double cargoFee = 0.0d;
        if (!TextUtils.isEmpty(edtPrice.getText())) {
            try {
                price = Double.parseDouble(edtPrice.getText().toString().trim());
            } catch (NumberFormatException e) {
            }
        }
        if (!TextUtils.isEmpty(edtCargoFee.getText())) {
            try {
                cargoFee = Double.parseDouble(edtCargoFee.getText().toString().trim());
            } catch (NumberFormatException e) {
            }
        }
        txvTotalPrice.setText(BigDecimal.valueOf(price).add(BigDecimal.valueOf(cargoFee)).doubleValue() + "");
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Without a detail the block below is skipped, and the fields and label are left as
            // the layout sets them.
            detail = (OrderDetail) intent.getSerializableExtra("detail");
            tradeId = intent.getStringExtra("id");
        }
        if (detail != null) {
            amount = 0.0;
            cargoFee = 0.0;
            if (!TextUtils.isEmpty(detail.getFreight())) {
                cargoFee = Double.parseDouble(detail.getFreight());
            }
            if (!TextUtils.isEmpty(detail.getAmount())) {
                // The order amount includes freight, so the goods amount is the total minus
                // freight. For example, amount "120" with freight "20" puts 100.0 in the price
                // field. Freight is parsed first because this subtraction needs it; it is done in
                // decimal so 66.6 less 6.0 shows 60.6.
                amount = new BigDecimal(detail.getAmount()).subtract(BigDecimal.valueOf(cargoFee)).doubleValue();
            }

            // Freight is set before price, so the watcher first totals freight alone and then the
            // sum; for amount "120" and freight "20" the fields read "20.0" and "100.0" and the
            // label ends at "120.0".
            edtCargoFee.setText(cargoFee + "");
            edtPrice.setText(amount + "");
        }

    }

    /**
     * Reads the fields again and overwrites amount and cargoFee, so user edits win over the order
     * values. An empty field is sent as "0.0"; a field that is not a number is reported and
     * nothing is sent.
     */
    private void complete() {
        try {
            if (TextUtils.isEmpty(edtPrice.getText())) {
                amount = 0;
            } else {
                amount = Double.parseDouble(edtPrice.getText().toString().trim());
            }
            if (TextUtils.isEmpty(edtCargoFee.getText())) {
                cargoFee = 0;
            } else {
                cargoFee = Double.parseDouble(edtCargoFee.getText().toString().trim());
            }
        } catch (NumberFormatException e) {
            Helper.showMsg(context, "请输入正确的金额");
            return;
        }
        // The URL is built from Configs.host at call time, so a host changed on the server
        // settings screen applies to the next submit.
        String url = Configs.host + "ajax/member/trade/update_price.jhtml";
        RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {

            @Override
            protected void handleSuccess(String data) {
                ProgressHelper.getInstance().cancel();
                Status status = Status.parse(data);
                if (status != null) {
                    // Only a "success" type shows the server's message and closes the screen; any
                    // other type, or a null parse result, shows the same generic failure text and
                    // keeps the user's input on screen.
                    if (status.getType().equals("success")) {
                        Helper.showMsg(context, status.getContent());
                        finish();
                    } else {
                        Helper.showMsg(context, "操作失败");
                    }
                } else {
                    Helper.showMsg(context, "操作失败");
                }
            }

            @Override
            protected void handleFail() {
                ProgressHelper.getInstance().cancel();
                Helper.showMsg(context, "操作失败");
            }

            @Override
            protected void handleConnect() {
                ProgressHelper.getInstance().show(context, false);
            }
        });
        // Both prices go out as the double's text, so a typed "100" is sent as "100.0".
        task.setParam("tradeId", tradeId);
        task.setParam("freight", String.valueOf(cargoFee));
        task.setParam("amount", String.valueOf(amount));
        addRequest(task);
    }
}
