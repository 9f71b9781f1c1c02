package com.dalnovex.tiaohuo.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;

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
        // Both buttons go through onClick, which dispatches on view id to setSystem or setDefault.
        btnDefault = (Button) findViewById(R.id.btn_default);
        btnDefault.setOnClickListener(this);
        edtMain = (EditText) findViewById(R.id.edt_main);
        edtUic = (EditText) findViewById(R.id.edt_uic);
        edtDomain = (EditText) findViewById(R.id.edt_domain);
        // Runs after the three edit fields are bound, so it can read and fill them.
        updateUI();
    }

    /**
     * 更新UI
     */
    private void updateUI() {

    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the two buttons registered in initView reach here. Any other id does nothing.
        if (id == R.id.btn_change) {
            setSystem();
        } else if (id == R.id.btn_default) {
            setDefault();
        }
    }

    private void setSystem() {

    }

    /**
     * 设置为默认
     */
    private void setDefault() {

    }

}
