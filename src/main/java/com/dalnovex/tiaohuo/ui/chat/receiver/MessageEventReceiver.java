package com.dalnovex.tiaohuo.ui.chat.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.jpush.im.android.api.Conversation;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.Message;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.eventbus.EventBus;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.ui.chat.activity.ChatActivity;

/**
 * Listens on the IM event bus for new messages. The IM client posts no notification of its own,
 * so a message for a conversation that is not open on screen is shown here as a notification that
 * opens that chat (one notification per conversation, replaced by the next message).
 */
public class MessageEventReceiver {
	private static final String CHANNEL_ID = "chat";
	private Context mContext;

	public MessageEventReceiver(Context context) {
		this.mContext = context;
		EventBus.getDefault().register(this);
	}

	public void onEventMainThread(MessageEvent event) {
		String targetId = event.getTargetID();
		if (targetId == null || targetId.equals(JMessageClient.chattingTarget)) {
			return;
		}
		ConversationType type = event.getConversationType();
		Conversation conv = JMessageClient.getConversation(type, targetId);
		String title = targetId;
		String text = "";
		if (conv != null) {
			title = conv.getDisplayName();
			Message msg = conv.getMessage(event.getMsgId());
			if (msg != null) {
				text = summary(mContext, msg);
			}
		}
		notice(mContext, targetId.hashCode(), title, text, chatIntent(mContext, type, targetId));
	}

	/** The text of a text message, or the name of its kind for other messages. */
	public static String summary(Context context, Message msg) {
		ContentType type = msg.getContentType();
		if (type == ContentType.text) {
			return ((TextContent) msg.getContent()).getText();
		} else if (type == ContentType.image) {
			return context.getString(R.string.picture);
		} else if (type == ContentType.voice) {
			return context.getString(R.string.voice);
		} else if (type == ContentType.location) {
			return context.getString(R.string.location);
		} else {
			return context.getString(R.string.group_notification);
		}
	}

	static Intent chatIntent(Context context, ConversationType type, String targetId) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("isGroup", type == ConversationType.group);
		intent.putExtra("targetID", targetId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/** Posts (or replaces, for the same id) a notification that starts the intent when tapped. */
	static void notice(Context context, int id, String title, String text, Intent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "chat", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pending = PendingIntent.getActivity(context, id, intent, flags);
		builder.setSmallIcon(R.drawable.logo).setContentTitle(title).setContentText(text).setTicker(text)
				.setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND).setContentIntent(pending);
		nm.notify(id, builder.build());
	}
}
