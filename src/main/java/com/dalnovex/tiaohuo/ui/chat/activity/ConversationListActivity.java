/*
 * Hosts the conversation list screen: onCreate sets the layout, puts a new
 * ConversationListFragment into the container view, and then initView sets the top bar title. The
 * back key finishes the activity directly and reports the event as handled, while every other key
 * goes to the superclass.
 */
package com.dalnovex.tiaohuo.ui.chat.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.ui.chat.fragment.ConversationListFragment;

public class ConversationListActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_test);
		Helper.changeFragment(this, R.id.container, new ConversationListFragment(), ConversationListFragment.TAG, false);
		initView();
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	protected void initView() {
		initTop(R.string.conv_list, true, false, -1, false, -1);
	}

	@Override
	protected void initData() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void ext0() {
		super.ext0();
	}
}
