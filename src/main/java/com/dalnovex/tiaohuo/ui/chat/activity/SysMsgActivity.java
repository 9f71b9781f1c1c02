/*
 * Shows stored system messages in a pull-to-refresh list that is paged through ChatHelper.find
 * using the page counter. A refresh resets the counter to 0 and replaces the adapter contents, and
 * load-more increments it and appends. Tapping a row builds an intent from the message url with
 * getUrlIntent and starts it only when that intent names a component. The message is then marked
 * read both through ChatHelper and in the adapter's own copy.
 */
package com.dalnovex.tiaohuo.ui.chat.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.helper.Logger;
import com.dalnovex.tiaohuo.ui.HomeActivity;
import com.dalnovex.tiaohuo.ui.OrderDetailActivity;
import com.dalnovex.tiaohuo.ui.chat.adapter.SysMsgAdapter;
import com.dalnovex.tiaohuo.ui.chat.entity.MsgBean;
import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

public class SysMsgActivity extends BaseActivity {
	private SysMsgAdapter adapter;
	private XListView listview;
	/**
	 * Zero-based page index passed to ChatHelper.find; page 0 means the adapter list is cleared
	 * before the results are added.
	 */
	private int page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message);
		initView();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void initView() {
		initTop(R.string.system_message, true, false, -1, false, -1);
		page = 0;
		listview = (XListView) findViewById(R.id.listview);

		adapter = new SysMsgAdapter(context, new ArrayList<MsgBean>());
		listview.setAdapter(adapter);
		// Load-more starts disabled; getMsgList turns it on only after a load whose total count
		// suggests more pages.
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(true);
		listview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				page = 0;
				getMsgList();
			}

			@Override
			public void onLoadMore() {
				page++;
				getMsgList();
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is shifted down by one to index the adapter list, so
				// position 1 maps to the first message.
				MsgBean bean = adapter.getList().get(position - 1);
				Intent intent = getUrlIntent(bean.getId(), context, bean.getUrl());
				// Non-trade dalnovex or chat urls and unknown schemes still return an intent but
				// with no class set, so nothing is started for them.
				if (intent != null && intent.getComponent() != null) {
					startActivity(intent);
				}
				// The message is marked read even when no activity was launched.
				ChatHelper.setRead(bean);
				bean.setRead(true);
				adapter.getList().set(position - 1, bean);
				adapter.notifyDataSetChanged();
			}
		});
		getMsgList();
	}

	public void getMsgList() {
		// A null result leaves the adapter untouched, but both loading indicators are still
		// stopped below.
		List<MsgBean> list = ChatHelper.find(page);
		if (list != null) {
			if (page == 0) {
				adapter.removeAll();
			}
			adapter.addAll(list);
			adapter.notifyDataSetChanged();
			// More pages are assumed only when the total is a nonzero multiple of 10: 20 items
			// enables load-more, while 25 or 0 disables it.
			if (adapter.getList().size() > 0 && adapter.getList().size() % 10 == 0) {
				listview.setPullLoadEnable(true);
			} else {
				listview.setPullLoadEnable(false);
			}
		}
		stopLoading();
	}

	/**
	 * Stops both indicators, whichever one was running.
	 */
	private void stopLoading() {
		listview.stopRefresh();
		listview.stopLoadMore();
	}

	@Override
	protected void initData() {

	}

	/**
	 * Returns null only for an empty url. http(s) links open in HomeActivity, and only the dalnovex
	 * and chat schemes are parsed further.
	 */
	private Intent getUrlIntent(String id, Context context, String url) {
		Intent intent = new Intent();
		if (TextUtils.isEmpty(url)) {
			intent = null;
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			intent.setClass(context, HomeActivity.class);
			intent.putExtra("url", url);
		} else {
			// Only the dalnovex and chat schemes are examined further; any other scheme falls
			// through with an intent that has no class.
			Uri uri = Uri.parse(url);
			String protocol = uri.getScheme();

			if (!TextUtils.isEmpty(protocol) && (protocol.equals("dalnovex") || protocol.equals("chat"))) {
				String authority = uri.getAuthority();

				if (!TextUtils.isEmpty(authority)) {
					String query = null;
					// 进行url解析时，当动作为shareProduct或open时，其中的特殊字符不变换，直接切割
					if (authority.equals("shareProduct") || authority.equals("open")) {
						String protocolAndAuthorityStr = protocol.concat("://").concat(authority);
						if (url.length() > protocolAndAuthorityStr.length()) {
							protocolAndAuthorityStr += "?";
						}
						query = (url.substring(protocolAndAuthorityStr.length()));
					} else {
						// Other authorities use Uri.getQuery, which returns the decoded query.
						query = uri.getQuery();
					}
					String[] queryArray;
					if (!TextUtils.isEmpty(query)) {
						queryArray = query.split("&");
					} else {
						queryArray = new String[] {};
					}
					Logger.d("protocol:" + protocol + "\nauthority:" + authority + "\nquery:" + query);
					if (authority.equals("trade")) {
						intent.setClass(context, OrderDetailActivity.class);
						if (queryArray.length == 2) {
							String orderId = queryArray[0];
							orderId = orderId.substring(orderId.indexOf("=") + 1, orderId.length());
							intent.putExtra("id", orderId);
							String sn = queryArray[1];
							sn = sn.substring(sn.indexOf("=") + 1, sn.length());
							intent.putExtra("sn", sn);
						}
					}
				}
			}
		}
		// Every non-null intent gets the message id and the NEW_TASK and CLEAR_TOP flags,
		// including intents with no target class.
		if (intent != null) {
			intent.putExtra("msgId", id);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return intent;
	}
}
