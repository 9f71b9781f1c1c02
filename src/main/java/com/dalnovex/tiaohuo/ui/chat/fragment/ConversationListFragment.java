/*
 * Uses a bare ListView as the fragment's whole view. The fragment stays registered on the IM event
 * bus from onCreate to onDestroy. On each resume or event it re-reads the conversation list, sorts
 * it, and installs a fresh adapter. Tapping a row passes isGroup and targetID to ChatActivity.
 */
package com.dalnovex.tiaohuo.ui.chat.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.jpush.im.android.api.Conversation;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.GroupMemberChangeEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.eventbus.EventBus;

import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.ui.chat.activity.ChatActivity;
import com.dalnovex.tiaohuo.ui.chat.adapter.ConversationListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The IM conversations of the logged-in user, latest message first. Reloaded on resume and when a
 * message or group change arrives; a tap opens the chat.
 */
public class ConversationListFragment extends BaseFragment {
	public static final String TAG = "ConversationListFragment";
	private ListView listView;
	private ConversationListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		initView(listView);
		return listView;
	}

	@Override
	protected void initView(View view) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes the sorted list that the current adapter holds.
				Conversation conv = adapter.getList().get(position);
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				intent.putExtra("isGroup", conv.getType() == ConversationType.group);
				intent.putExtra("targetID", conv.getTargetId());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		initData();
	}

	@Override
	protected void initData() {
		// Events can arrive before the view exists or after the fragment has left its activity;
		// nothing is loaded then.
		if (getActivity() == null || listView == null) {
			return;
		}
		// Sorting works on a new list, not on the one the client returns.
		List<Conversation> list = new ArrayList<Conversation>();
		List<Conversation> convs = JMessageClient.getConversationList();
		if (convs != null) {
			list.addAll(convs);
		}
		Collections.sort(list, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation a, Conversation b) {
				long da = a.getLastMsgDate();
				long db = b.getLastMsgDate();
				// Descending by last-message time: da=5, db=9 gives 1, so a sorts after b. The
				// comparison avoids overflow from subtracting longs.
				return da < db ? 1 : (da > db ? -1 : 0);
			}
		});
		// A new adapter each time, since it caches the avatars of the conversations it is given.
		adapter = new ConversationListAdapter(getActivity(), list);
		listView.setAdapter(adapter);
	}

	public void onEventMainThread(MessageEvent event) {
		// Any new message can change the order and unread counts, so the whole list is reloaded.
		initData();
	}

	public void onEventMainThread(GroupMemberChangeEvent event) {
		initData();
	}

	@Override
	public void onClick(View v) {

	}
}
