/*
 * Converts between Message objects and their JSON text. parseMessage accepts only protocol version
 * 1. For a received message it rebuilds the typed content from the JSON body, finds the
 * conversation, and stores a new received message stamped with the given timestamp. For any other
 * direction it fetches the message already stored under msgId. It returns null for empty input,
 * another version, a message sent by the current user, or any exception.
 */
package cn.jpush.im.android.utils;

import android.text.TextUtils;

import cn.jpush.android.util.Logger;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.Conversation;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.Message;
import cn.jpush.im.android.api.UserInfo;
import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class MessageParser {
	private static final String TAG = MessageParser.class.getSimpleName();

	/**
	 * 将消息转换为 JSON 字符串
	 */
	public static String toJsonString(Message msg) {
		String result = null;
		// Null input gives null rather than throwing.
		if (msg != null) {
			StringBuilder builder = new StringBuilder();
			builder.append("before translate, msg = ").append(msg.toString());
			Logger.ii();
			result = msg.toJson();
			Logger.ii();
		}
		return result;
	}

	/**
	 * 将 JSON 字符串解析为消息
	 */
	public static Message parseMessage(String content, int msgId, MessageDirect direct, long timestamp) {
		StringBuilder builder = new StringBuilder();
		Message message = null;
		String errorMsg = "";
		if (!TextUtils.isEmpty(content)) {
			try {
				message = JsonConverter.fromJson(content, new TypeToken<Message>() {
				});
				Logger.ii();

				// Any other version is logged and rejected with null.
				if (1 == message.getVersion()) {

					String targetId = message.getTargetID();
					ConversationType type = message.getTargetType();
					if (MessageDirect.receive == direct) {
						
						String fromId = message.getFromID();
						// A message whose sender is the logged-in user yields null. A null fromID
						// throws here, and the catch returns null.
						if (fromId.equals(SessionInfo.getUserName())) {
							Logger.ii();
							return null;
						}
						
						// 获取消息对象所需的数据
						ConversationType conversationType = message.getTargetType();
						String userName = message.getFromName();
						ContentType contentType = message.getContentType();
						MessageContent messageContent = null;
						JsonElement body = message.getMsgBody();
						// Any content type outside these four leaves messageContent null. setContentType
						// then throws, and the catch returns null.
						switch (contentType) {
						case text:
							messageContent = JsonConverter.fromJsonTree(body, new TypeToken<TextContent>() {
							});
							break;
						case image:
							messageContent = JsonConverter.fromJsonTree(body, new TypeToken<ImageContent>() {
							});
							break;
						case custom:
							// Custom bodies become a flat string map; an "extras" entry, if
							// present, is also set as the content's extras.
							Map<String, String> map = JsonConverter.parseMap(body, new TypeToken<Map>() {
							});
							CustomContent customContent = new CustomContent();
							customContent.setAllValues(map);
							Map<String, String> extras = (Map<String, String>) customContent.getValue("extras");
							if (extras != null) {
								customContent.setExtras(extras);
							}
							messageContent = customContent;
							break;
						case voice:
							messageContent = JsonConverter.fromJsonTree(body, new TypeToken<VoiceContent>() {
							});
						}
						messageContent.setContentType(contentType);
						
						Conversation conversation = null;
						// Single chats key the conversation by the sender's ID; group chats use
						// targetID.
						if (conversationType.equals(ConversationType.single)) {
							conversation = Conversation.createConversation(conversationType, fromId); // 区别conversation和message所属的id
						} else {
							conversation = Conversation.createConversation(conversationType, targetId);
						}
						
						UserInfo userInfo = UserInfo.queryInfo(fromId);
						// A non-empty note name saved for the sender replaces the name carried in
						// the message.
						if (userInfo != null && !TextUtils.isEmpty(userInfo.getNotename())) {
							userName = userInfo.getNotename();
						}

						// The returned message is the conversation's newly stored copy, not the
						// parsed one. It is marked receive_going and stamped with the timestamp
						// argument rather than any time in the JSON.
						message = conversation.createReceiveMessage(messageContent, userName, fromId);
						conversation.updataMessageStatus(message, MessageStatus.receive_going);

						conversation.updateMessageTimestamp(message, timestamp);
						
					} else {
						Conversation conversation = JMessageClient.getConversation(type, targetId);
						// Here the JSON supplies only the target type and ID. If no message is
						// stored under msgId, the logging below throws and the method returns
						// null.
						message = conversation.getMessage(msgId);
					}
				} else {
					errorMsg = "[MessageProtocolParser].Unsupported message content protocol version! version = " + message.getVersion();
					Logger.ee();
					return null;
				}
				builder.delete(0, builder.length()).append("after translate, msg = ").append(message.toString());
				Logger.ii();
				return message;
			} catch (Exception e) {
				// Any parse or storage failure is logged and collapses to null.
				Logger.logException();
				return null;
			}
		}
		return null;
	}
}
