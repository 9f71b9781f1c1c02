/*
 * Hosts a single AddressFragment in the linear_container view and passes it the caller's "mode"
 * extra as a fragment argument. Both the header back button and the hardware back key go through
 * onBack.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.ui.fragment.AddressFragment;

// 收货地址管理
public class AddressManageActivity extends BaseActivity {
    private Button btnBack;
    private TextView txvHeadName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_manage);
        initView();
        Intent intent = getIntent();
        // mode defaults to MODE_MANAGE when the caller passes none and is handed unchanged to the fragment.
        int mode = intent.getIntExtra("mode", AddressFragment.MODE_MANAGE);
        AddressFragment fragment = new AddressFragment();
        Bundle arg = new Bundle();
        arg.putInt("mode", mode);
        fragment.setArguments(arg);
        // The fragment is registered under AddressFragment.TAG so that onBack can look it up again
        // by that tag.
        Helper.changeFragment(this, R.id.linear_container, fragment, AddressFragment.TAG, true);
    }

    @Override
    protected void initView() {
        btnBack = (Button)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        txvHeadName = (TextView)findViewById(R.id.txv_head);
        txvHeadName.setText("我的收货地址");
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            onBack();
        }
    }

    /**
     * Finishes the activity when the address fragment is the visible one; popBackStack is then
     * called in either case, which is how a fragment shown on top of it is removed.
     */
    private void onBack() {
        AddressFragment fragment = (AddressFragment)getSupportFragmentManager().findFragmentByTag(AddressFragment.TAG);
        if (fragment != null && fragment.isVisible()) {
            finish();
        }
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so only onBack handles it and the default back
        // handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

}
