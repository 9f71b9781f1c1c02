/*
 * Gson reflection targets filled by ResponseParser; the private field names must match the JSON
 * keys exactly, since nothing else maps them. There are no setters, so the parsed values are read
 * only through getters. List getters never return null: a key sent as JSON null makes Gson set the
 * field to null, and the getter then hands back a fresh empty list.
 */
package cn.jpush.im.proto;

import java.util.ArrayList;
import java.util.List;

/**
 * Entities of message packets (JSON, field names as below):
 * SingleMsg/GroupMsg (replies to commands 3/4) {"content":{"body":"<message JSON>"}},
 * ChatMsgSync (push 14) {"chatMsgs":[{"msgId":long,"createTime":int seconds,"content":{...}}]},
 * EventNotification (push 13) {"eventId","eventType","fromUid","groupId","memberUids":[long]}.
 */
public final class MessageProtos {
	private MessageProtos() {
	}

	public static final class MessageContent {
		private String body;

		/**
		 * Built anew on each call; a missing body yields empty text through TextBytes.
		 */
		public TextBytes getBody() {
			return new TextBytes(body);
		}

		@Override
		public String toString() {
			return "MessageContent{body=" + body + "}";
		}
	}

	public static final class SingleMsg {
		private MessageContent content;

		public MessageContent getContent() {
			return content;
		}
	}

	public static final class GroupMsg {
		private MessageContent content;

		public MessageContent getContent() {
			return content;
		}
	}

	public static final class ChatMsg {
		private long msgId;
		/**
		 * Seconds in an int; turn into milliseconds with 1000L, since int arithmetic overflows for
		 * present-day times.
		 */
		private int createTime;
		private MessageContent content;

		public long getMsgId() {
			return msgId;
		}

		/** Seconds. */
		public int getCreateTime() {
			return createTime;
		}

		public MessageContent getContent() {
			return content;
		}
	}

	public static final class ChatMsgSync {
		private List<ChatMsg> chatMsgs = new ArrayList<ChatMsg>();

		public List<ChatMsg> getChatMsgs() {
			// The fallback list is not stored, so adding to it changes nothing here.
			return chatMsgs == null ? new ArrayList<ChatMsg>() : chatMsgs;
		}
	}

	public static final class EventNotification {
		private long eventId;
		private int eventType;
		private long fromUid;
		private long groupId;
		private List<Long> memberUids = new ArrayList<Long>();

		public long getEventId() {
			return eventId;
		}

		/** 9 member exit, 10 members added, 11 members removed. */
		public int getEventType() {
			return eventType;
		}

		public long getFromUid() {
			return fromUid;
		}

		public long getGroupId() {
			return groupId;
		}

		public List<Long> getMemberUids() {
			return memberUids == null ? new ArrayList<Long>() : memberUids;
		}
	}
}
