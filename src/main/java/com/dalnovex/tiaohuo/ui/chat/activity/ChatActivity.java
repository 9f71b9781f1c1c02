/*
 * Reads the intent extras, finds or creates the JMessage conversation, and registers on the IM
 * event bus. Each resume marks this target as chattingTarget, clears its unread count and reloads
 * every message. Pause clears chattingTarget only if it still names this target. A send, the
 * send-complete callback and each matching MessageEvent all rebuild the whole list through
 * initData.
 */
package com.dalnovex.tiaohuo.ui.chat.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.im.android.api.Conversation;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.Message;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.api.BasicCallback;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseListAdapter;
import com.dalnovex.tiaohuo.ViewHolder;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.ui.chat.receiver.MessageEventReceiver;
import com.dalnovex.tiaohuo.ui.chat.tools.TimeFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * One IM conversation: its messages, oldest first, and a box to send text. Extras: isGroup,
 * targetID (username, or group id for a group), and from a web page the product desc and descImg,
 * shown above the messages; tapping the product sends its description to the other side.
 */
public class ChatActivity extends BaseActivity {
	private boolean isGroup;
	private String targetID;
	private String desc;
	private String descImg;
	private Conversation conv;
	private ListView listView;
	private EditText edtMsg;
	private ChatAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_test);
		isGroup = getIntent().getBooleanExtra("isGroup", false);
		targetID = getIntent().getStringExtra("targetID");
		desc = getIntent().getStringExtra("desc");
		descImg = getIntent().getStringExtra("descImg");
		// An empty target closes the screen before a conversation is made or the bus is joined.
		if (TextUtils.isEmpty(targetID)) {
			finish();
			return;
		}
		ConversationType type = isGroup ? ConversationType.group : ConversationType.single;
		conv = JMessageClient.getConversation(type, targetID);
		if (conv == null) {
			conv = Conversation.createConversation(type, targetID);
		}
		initView();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void initView() {
		initTop(R.string.conv_list, true, false, -1, false, -1);
		String title = conv != null ? conv.getDisplayName() : null;
		// Falls back to the target id when the conversation has no display name.
		txvHead.setText(TextUtils.isEmpty(title) ? targetID : title);

		listView = (ListView) findViewById(R.id.listview);
		adapter = new ChatAdapter(this, new ArrayList<Message>());
		listView.setAdapter(adapter);
		findViewById(R.id.linear_opt).setVisibility(View.VISIBLE);
		edtMsg = (EditText) findViewById(R.id.edt_main);
		findViewById(R.id.btn_commit).setOnClickListener(this);

		View goods = findViewById(R.id.linear_goods);
		if (!TextUtils.isEmpty(desc)) {
			goods.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txv_desc)).setText(desc);
			if (!TextUtils.isEmpty(descImg)) {
				ImageManager.from(context).displayImage((ImageView) findViewById(R.id.img_good), descImg, -1);
			}
			goods.setOnClickListener(this);
		} else {
			goods.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initData() {
		// The list is rebuilt from scratch every time rather than patched.
		adapter.removeAll();
		if (conv != null) {
			List<Message> msgs = conv.getAllMessage();
			if (msgs != null) {
				adapter.addAll(msgs);
			}
		}
		adapter.notifyDataSetChanged();
		// Scrolls to the last row, which holds the newest message.
		listView.setSelection(adapter.getCount() - 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (conv == null) {
			return;
		}
		// Messages for the open chat are neither counted unread nor notified.
		JMessageClient.chattingTarget = targetID;
		conv.resetUnreadCount();
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Another chat screen may already have set its own target, so only a value naming this
		// target is cleared.
		if (targetID != null && targetID.equals(JMessageClient.chattingTarget)) {
			JMessageClient.chattingTarget = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (conv != null) {
			// Early finish on an empty target leaves conv null and skips registering, so
			// unregistering is skipped too.
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_commit) {
			String text = edtMsg.getText().toString();
			// Whitespace-only input is ignored; otherwise the untrimmed text is sent.
			if (TextUtils.isEmpty(text.trim())) {
				return;
			}
			edtMsg.setText("");
			send(text);
		} else if (v.getId() == R.id.linear_goods) {
			// Sends the description, plus the image URL on a second line when there is one, e.g.
			// "desc\nimgUrl".
			send(TextUtils.isEmpty(descImg) ? desc : desc + "\n" + descImg);
		}
	}

	private void send(String text) {
		Message msg = conv.createSendMessage(new TextContent(text));
		msg.setOnSendCompleteCallback(new BasicCallback() {
			@Override
			public void gotResult(int code, String result) {
				if (code != 0) {
					Helper.showMsg(context, "发送失败");
				}
				// Reloads so the row's state changes from sending to sent or failed.
				initData();
			}
		});
		JMessageClient.sendMessage(msg);
		// Shows the new message at once, still marked as sending.
		initData();
	}

	public void onEventMainThread(MessageEvent event) {
		// Only events for this conversation are shown here. Its unread count is reset because the
		// chat is on screen.
		if (targetID.equals(event.getTargetID())) {
			conv.resetUnreadCount();
			initData();
		}
	}

	/** A message row: sender, time, text (or the kind of message) and, for sent ones, the state. */
	private static class ChatAdapter extends BaseListAdapter<Message> {

		ChatAdapter(android.content.Context context, List<Message> list) {
			super(context, list);
		}

		@Override
		public View bindView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_system_message, null);
			}
			TextView txvFrom = ViewHolder.get(convertView, R.id.txv_title);
			TextView txvTime = ViewHolder.get(convertView, R.id.txv_time);
			TextView txvContent = ViewHolder.get(convertView, R.id.txv_content);
			TextView txvState = ViewHolder.get(convertView, R.id.txv_read);

			Message msg = list.get(position);
			boolean sent = msg.getDirect() == MessageDirect.send;
			String from = msg.getFromName();
			// Sent messages show as 我; received ones show the sender's name, or their id when the
			// name is empty.
			txvFrom.setText(sent ? "我" : (TextUtils.isEmpty(from) ? msg.getFromID() : from));
			// A create time of 0 leaves the time blank.
			txvTime.setText(msg.getCreateTime() != 0 ? new TimeFormat(mContext, msg.getCreateTime()).getTime() : "");
			txvContent.setText(MessageEventReceiver.summary(mContext, msg));
			// Received messages show no state. Sent ones show success or failure, and any other
			// status as still sending.
			if (!sent) {
				txvState.setText("");
			} else if (msg.getStatus() == MessageStatus.send_success) {
				txvState.setText("已发送");
			} else if (msg.getStatus() == MessageStatus.send_fail) {
				txvState.setText("发送失败");
			} else {
				txvState.setText("发送中");
			}
			return convertView;
		}
	}
}
