/*
 * Store screen that shows StoreFragment when the stored user status is success or wait, and a
 * StoreOpenFragment otherwise. Its type argument picks the variant: 2 after a failed opening, 1
 * for any other or missing status. A payment result returned to the activity is reported to the
 * user. On success, a visible StoreOpenFragment is told, and the stored status becomes success so
 * the next visit shows StoreFragment.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.model.User;
import com.dalnovex.tiaohuo.ui.fragment.StoreFragment;
import com.dalnovex.tiaohuo.ui.fragment.StoreOpenFragment;

public class StoreActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		initView();
		initData();
	}

	@Override
	public void onClick(View arg0) {

	}

	@Override
	protected void initView() {
		initTop(R.string.store, true, false, -1, false, -1);
	}

	@Override
	protected void initData() {
		User user = UserManager.get();
		// A null status leads to the same type 1 screen as an unrecognised one.
		if (user.getStatus() != null) {
			if (user.getStatus().equals("success")
					|| user.getStatus().equals("wait")) {
				Helper.changeFragment(this, R.id.container, new StoreFragment(),
						StoreFragment.TAG, false);
			} else if (user.getStatus().equals("fail")) {
				StoreOpenFragment fragment = new StoreOpenFragment();
				Bundle args = new Bundle();
				args.putInt("type", 2);
				fragment.setArguments(args);
				Helper.changeFragment(this, R.id.container, fragment,
						StoreOpenFragment.TAG, false);
			} else {
				StoreOpenFragment fragment = new StoreOpenFragment();
				Bundle args = new Bundle();
				args.putInt("type", 1);
				fragment.setArguments(args);
				Helper.changeFragment(this, R.id.container, fragment,
						StoreOpenFragment.TAG, false);
			}
		} else {
			StoreOpenFragment fragment = new StoreOpenFragment();
			Bundle args = new Bundle();
			args.putInt("type", 1);
			fragment.setArguments(args);
			Helper.changeFragment(this, R.id.container, fragment,
					StoreOpenFragment.TAG, false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key always closes this screen directly.
			finish();
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handled whatever the request or result code; only an intent carrying data is read.
		if (data != null) {
			String re = data.getExtras().getString("pay_result");
			if (re.equalsIgnoreCase("success")) {
				Helper.showMsg(context, "开通成功");
				FragmentManager fm = getSupportFragmentManager();
				StoreOpenFragment fragment = (StoreOpenFragment) fm
						.findFragmentByTag(StoreOpenFragment.TAG);
				// The stored status changes only while the open screen is visible.
				if (fragment != null && fragment.isVisible()) {
					fragment.openSuccess();
					User user = UserManager.get();
					user.setStatus("success");
					UserManager.update(user);
				}
			} else if (re.equalsIgnoreCase("fail")) {
				Helper.showMsg(context, R.string.charge_payFail);
			} else if (re.equalsIgnoreCase("cancel")) {
				Helper.showMsg(context, R.string.charge_cancelPay);
			}
		}
	}
}
