/*
 * Lets the user view and replace the three server addresses held in Configs (host, uic and
 * domain). The fields show the current values on open. The change button copies the trimmed fields
 * into Configs and hands them to EnvironmentManager.update, and the default button restores the
 * values stored in Resource.res under "host", "uic" and "domain". After either action, the fields
 * are reloaded from Configs.
 */
package com.dalnovex.tiaohuo.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.EnvironmentManager;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.model.Resource;

/**
 * 配置服务器
 * 
 */
public class ChangeSystemActivity extends BaseActivity {

    private Button   btnChange;
    private Button   btnDefault;
    private EditText edtMain;
    private EditText edtUic;
    private EditText edtDomain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_system);
        initView();
    }

    @Override
    protected void initView() {
        initTop(R.string.configs, true, false, -1, false, -1);
        btnChange = (Button) findViewById(R.id.btn_change);
        btnChange.setOnClickListener(this);
        btnDefault = (Button) findViewById(R.id.btn_default);
        btnDefault.setOnClickListener(this);
        edtMain = (EditText) findViewById(R.id.edt_main);
        edtUic = (EditText) findViewById(R.id.edt_uic);
        edtDomain = (EditText) findViewById(R.id.edt_domain);
        updateUI();
    }

    /**
     * 更新UI
     */
    private void updateUI() {
        edtMain.setText(Configs.host);
        edtUic.setText(Configs.uic);
        edtDomain.setText(Configs.domain);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_change) {
            setSystem();
        } else if (id == R.id.btn_default) {
            setDefault();
        }
    }

    private void setSystem() {
        String main = edtMain.getText().toString().trim();
        String uic = edtUic.getText().toString().trim();
        String domain = edtDomain.getText().toString().trim();
        // Values are taken as typed after trimming, so an empty field sets an empty address.
        Configs.host = main;
        Configs.uic = uic;
        Configs.domain = domain;
        // update takes uic first, then host, then domain, which differs from the order of the
        // assignments above.
        EnvironmentManager.update(uic, main, domain);
        Helper.showMsg(context, "修改成功");
        // Reloading shows the trimmed values that were actually stored.
        updateUI();
    }

    /**
     * 设置为默认
     */
    private void setDefault() {
        Configs.host = Resource.res.get("host");
        Configs.uic = Resource.res.get("uic");
        Configs.domain = Resource.res.get("domain");
        EnvironmentManager.update(Configs.uic, Configs.host, Configs.domain);
        Helper.showMsg(context, "已恢复默认");
        updateUI();
    }

}
