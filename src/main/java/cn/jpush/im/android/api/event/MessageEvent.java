/*
 * Carries only a conversation key (type and target id) and a local message id, with no message
 * data. getConversation and getMessage look these up again on every call and cache nothing, so
 * they reflect what is stored at call time. getMessage returns null when the conversation lookup
 * gives null.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.Conversation;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.Message;
import cn.jpush.im.android.api.enums.ConversationType;

/**
 * Posted when a message has arrived and been stored. The message is read back from its
 * conversation.
 */
public class MessageEvent {
	private ConversationType conversationType;
	private String targetID;
	private int msgId;

	public MessageEvent(ConversationType conversationType, String targetID, int msgId) {
		this.conversationType = conversationType;
		this.targetID = targetID;
		this.msgId = msgId;
	}

	public ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetID() {
		return targetID;
	}

	public int getMsgId() {
		return msgId;
	}

	public Conversation getConversation() {
		return JMessageClient.getConversation(conversationType, targetID);
	}

	public Message getMessage() {
		Conversation conv = getConversation();
		return conv == null ? null : conv.getMessage(msgId);
	}
}
