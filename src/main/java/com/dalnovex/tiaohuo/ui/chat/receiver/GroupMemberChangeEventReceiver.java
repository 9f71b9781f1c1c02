/*
 * Registers itself on the IM event bus when constructed. Each of the three member-change events is
 * mapped to a phrase, and show builds one notification per group from it.
 */
package com.dalnovex.tiaohuo.ui.chat.receiver;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.im.android.api.Conversation;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.UserInfo;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.GroupMemberAddedEvent;
import cn.jpush.im.android.api.event.GroupMemberChangeEvent;
import cn.jpush.im.android.api.event.GroupMemberExitEvent;
import cn.jpush.im.android.api.event.GroupMemberRemovedEvent;
import cn.jpush.im.android.eventbus.EventBus;

/**
 * Listens on the IM event bus for group member changes and tells the user with a notification
 * that opens the group chat, e.g. "A、B 加入了群聊", "你被移出了群聊", "群主退出了群聊".
 */
public class GroupMemberChangeEventReceiver {
	private Context mContext;

	public GroupMemberChangeEventReceiver(Context context) {
		this.mContext = context;
		EventBus.getDefault().register(this);
	}

	public void onEventMainThread(GroupMemberAddedEvent event) {
		show(event, "加入了群聊");
	}

	public void onEventMainThread(GroupMemberRemovedEvent event) {
		show(event, "被移出了群聊");
	}

	public void onEventMainThread(GroupMemberExitEvent event) {
		if (event.containsGroupOwner()) {
			show(event, "退出了群聊，群主已离开");
		} else {
			show(event, "退出了群聊");
		}
	}

	private void show(GroupMemberChangeEvent event, String action) {
		// An event with no members posts nothing.
		if (event.getMembers() == null || event.getMembers().isEmpty()) {
			return;
		}
		// The numeric group id becomes the conversation key. Its hash is the notification id, so a
		// later change in the same group replaces the earlier notice.
		String targetId = String.valueOf(event.getGroupID());
		String who = TextUtils.join("、", event.getMembers());
		UserInfo me = JMessageClient.getMyInfo();
		// 你 is used only when the sole member named is the current user; a list of several names
		// stays as joined.
		if (me != null && event.getMembers().size() == 1 && event.getMembers().contains(me.getUserName())) {
			who = "你";
		}
		String title = targetId;
		Conversation conv = JMessageClient.getConversation(ConversationType.group, targetId);
		if (conv != null && !TextUtils.isEmpty(conv.getDisplayName())) {
			title = conv.getDisplayName();
		}
		// The text is the names, a space, then the phrase, e.g. "你 被移出了群聊".
		MessageEventReceiver.notice(mContext, targetId.hashCode(), title, who + " " + action,
				MessageEventReceiver.chatIntent(mContext, ConversationType.group, targetId));
	}
}
