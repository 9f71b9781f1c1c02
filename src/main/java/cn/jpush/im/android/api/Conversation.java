/*
 * Stores and reads conversations and their messages in the SQLite database that DatabaseHelper
 * opens for the app context, and every database access here pairs db() with a release() once the
 * cursor is closed or the write is done. Creating a conversation looks it up first and inserts a
 * row only when none exists. Outgoing messages are inserted and then made the conversation's
 * latest at once, while received ones are inserted without touching it until updateUnreadCntAndMsg
 * runs. Message reads rebuild each content object from its stored JSON, choosing the class by the
 * content type column. The fields mirror one conversation row and are only as current as the last
 * read or write made through this object.
 */
package cn.jpush.im.android.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.jpush.im.android.AppContextHolder;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.helpers.DatabaseHelper;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.im.android.utils.JsonConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A chat with one user (single, keyed by username) or one group (group, keyed by the group id as
 * text). Conversations live in table jpush_conversation and their messages in jpush_message of
 * the logged-in user's database.
 */
public class Conversation {
	static final String TABLE = "jpush_conversation";
	static final String MSG_TABLE = "jpush_message";

	/**
	 * Row _id of the conversation; every update of the conversation row matches on it.
	 */
	private int id;
	private ConversationType type;
	private String targetId;
	private String title;
	/**
	 * These defaults are what createConversation writes into a new row that has no messages yet.
	 */
	private ContentType latestType = ContentType.text;
	private String latestText = "";
	private long lastMsgDate;
	private int unReadMsgCnt;

	private Conversation() {
	}

	/**
	 * Fetches the helper for the context that JMessageClient.init stored in AppContextHolder, so
	 * init must have run first.
	 */
	private static SQLiteDatabase db() {
		return DatabaseHelper.getInstance(AppContextHolder.appContext).getDatabase();
	}

	/**
	 * Paired with each db() call and made after the cursor is closed or the write has finished.
	 */
	private static void release() {
		DatabaseHelper.getInstance(AppContextHolder.appContext).release();
	}

	/**
	 * Returns the stored conversation, creating it first when there is none. Null when the SDK is
	 * not ready (not logged in).
	 */
	public static synchronized Conversation createConversation(ConversationType type, String targetId) {
		// A null type, an empty target or an SDK that is not ready gives null; the static
		// synchronized lock on the class keeps two callers for the same target from both missing
		// the lookup and inserting twice.
		if (type == null || TextUtils.isEmpty(targetId) || !ClientUtils.checkAvailable("Conversation.create")) {
			return null;
		}
		// An existing row wins, and its stored title and unread count come back unchanged.
		Conversation conv = query(type, targetId);
		if (conv != null) {
			return conv;
		}
		conv = new Conversation();
		conv.type = type;
		conv.targetId = targetId;
		// The title starts as the target id; getDisplayName prefers the user's or group's own name
		// over it.
		conv.title = targetId;
		ContentValues cv = new ContentValues();
		cv.put("type", type.toString());
		cv.put("target_id", targetId);
		cv.put("title", conv.title);
		// The content type is stored as its enum ordinal and read back with ContentType.get, so
		// reordering ContentType changes the meaning of stored rows.
		cv.put("latest_type", conv.latestType.ordinal());
		cv.put("latest_text", conv.latestText);
		cv.put("latest_date", 0L);
		cv.put("unread_cnt", 0);
		// insert returns the new row id, or -1 on failure; the cast keeps -1, so the check below
		// then returns null.
		conv.id = (int) db().insert(TABLE, null, cv);
		release();
		return conv.id > 0 ? conv : null;
	}

	public static Conversation query(ConversationType type, String targetId) {
		if (type == null || targetId == null || !ClientUtils.checkAvailable("Conversation.query")) {
			return null;
		}
		Conversation conv = null;
		// The type is stored as its toString text and fromCursor reads it back with valueOf, so
		// the two must match; only the first matching row is used.
		Cursor c = db().query(TABLE, null, "type=? AND target_id=?", new String[] { type.toString(), targetId }, null, null, null);
		if (c.moveToFirst()) {
			conv = fromCursor(c);
		}
		c.close();
		release();
		return conv;
	}

	/** All conversations, the most recent first. */
	public static List<Conversation> queryAll() {
		List<Conversation> list = new ArrayList<Conversation>();
		if (!ClientUtils.checkAvailable("Conversation.queryAll")) {
			return list;
		}
		// A conversation with no messages yet has latest_date 0 and sorts last; rows with equal
		// dates put the newer row first.
		Cursor c = db().query(TABLE, null, null, null, null, null, "latest_date DESC, _id DESC");
		while (c.moveToNext()) {
			list.add(fromCursor(c));
		}
		c.close();
		release();
		return list;
	}

	private static Conversation fromCursor(Cursor c) {
		Conversation conv = new Conversation();
		conv.id = c.getInt(c.getColumnIndexOrThrow("_id"));
		// valueOf throws IllegalArgumentException for text that is not the name of a constant.
		conv.type = ConversationType.valueOf(c.getString(c.getColumnIndexOrThrow("type")));
		conv.targetId = c.getString(c.getColumnIndexOrThrow("target_id"));
		conv.title = c.getString(c.getColumnIndexOrThrow("title"));
		conv.latestType = ContentType.get(c.getInt(c.getColumnIndexOrThrow("latest_type")));
		conv.latestText = c.getString(c.getColumnIndexOrThrow("latest_text"));
		conv.lastMsgDate = c.getLong(c.getColumnIndexOrThrow("latest_date"));
		conv.unReadMsgCnt = c.getInt(c.getColumnIndexOrThrow("unread_cnt"));
		return conv;
	}

	/**
	 * Builds the Message with id 0 and the current time in milliseconds, and gives it its row id
	 * only after the insert succeeds; it returns null when the insert fails.
	 */
	private Message insertMessage(MessageContent content, String fromName, String fromId, MessageDirect direct, MessageStatus status) {
		long now = System.currentTimeMillis();
		// The target name is taken from getDisplayName at this moment, which may read user or
		// group info.
		Message msg = new Message(0, type, targetId, getDisplayName(), fromId, fromName, content, direct, status, now);
		ContentValues cv = new ContentValues();
		cv.put("conv_type", type.toString());
		cv.put("target_id", targetId);
		cv.put("target_name", msg.getTargetName());
		cv.put("from_id", fromId);
		cv.put("from_name", fromName);
		cv.put("direct", direct.toString());
		cv.put("status", status.toString());
		cv.put("content_type", content.getContentType().ordinal());
		// The content is stored as JSON; messageFromCursor picks the class to parse it into from
		// content_type.
		cv.put("content", JsonConverter.toJson(content));
		cv.put("create_time", now);
		long row = db().insert(MSG_TABLE, null, cv);
		release();
		if (row <= 0) {
			return null;
		}
		msg.setId((int) row);
		return msg;
	}

	/** Stores a new outgoing message from the logged-in user; send it with JMessageClient.sendMessage. */
	public Message createSendMessage(MessageContent content) {
		if (content == null || !ClientUtils.checkAvailable("Conversation.createSendMessage")) {
			return null;
		}
		String myName = SessionInfo.getUserName();
		UserInfo me = UserInfo.queryInfo(myName);
		// The sender name is the nickname from the stored profile, or else the username.
		String fromName = (me != null && !TextUtils.isEmpty(me.getNickname())) ? me.getNickname() : myName;
		Message msg = insertMessage(content, fromName, myName, MessageDirect.send, MessageStatus.created);
		if (msg != null) {
			// The new outgoing message becomes the conversation's latest at once, without changing
			// the unread count.
			updateLatest(msg, false);
		}
		return msg;
	}

	/** Stores a received message of this conversation (status receive_going until it is complete). */
	public Message createReceiveMessage(MessageContent content, String fromName, String fromId) {
		if (content == null) {
			return null;
		}
		// Latest message and unread count stay as they are here; updateUnreadCntAndMsg sets both.
		return insertMessage(content, fromName, fromId, MessageDirect.receive, MessageStatus.receive_going);
	}

	/**
	 * True only when the update changed the row whose _id is the message's id.
	 */
	private boolean updateMessage(Message msg, ContentValues cv) {
		if (msg == null) {
			return false;
		}
		int rows = db().update(MSG_TABLE, cv, "_id=?", new String[] { String.valueOf(msg.getId()) });
		release();
		return rows > 0;
	}

	/** (sic) Sets and stores the status of a message of this conversation. */
	public boolean updataMessageStatus(Message msg, MessageStatus status) {
		if (msg == null || status == null) {
			return false;
		}
		// The in-memory message takes the new value even when the row update then fails.
		msg.setStatus(status);
		ContentValues cv = new ContentValues();
		cv.put("status", status.toString());
		return updateMessage(msg, cv);
	}

	public boolean updateMessageContent(Message msg, MediaContent content) {
		if (msg == null || content == null) {
			return false;
		}
		msg.setContent(content);
		ContentValues cv = new ContentValues();
		cv.put("content", JsonConverter.toJson(content));
		return updateMessage(msg, cv);
	}

	/** Milliseconds; a negative value keeps the stored time. */
	public boolean updateMessageTimestamp(Message msg, long timestamp) {
		if (msg == null || timestamp < 0) {
			return false;
		}
		msg.setTimestamp(timestamp);
		ContentValues cv = new ContentValues();
		// The create_time column holds milliseconds, while setTimestamp also derives protocol
		// seconds, so 1500 ms becomes 1 s there.
		cv.put("create_time", timestamp);
		return updateMessage(msg, cv);
	}

	private Message messageFromCursor(Cursor c) {
		// Text, image and voice content get their own classes, and every other content type is
		// parsed as CustomContent.
		ContentType ct = ContentType.get(c.getInt(c.getColumnIndexOrThrow("content_type")));
		String json = c.getString(c.getColumnIndexOrThrow("content"));
		MessageContent content;
		switch (ct) {
		case text:
			content = JsonConverter.fromJson(json, TextContent.class);
			break;
		case image:
			content = JsonConverter.fromJson(json, ImageContent.class);
			break;
		case voice:
			content = JsonConverter.fromJson(json, VoiceContent.class);
			break;
		default:
			content = JsonConverter.fromJson(json, CustomContent.class);
			break;
		}
		// The type from the column overrides whatever the parsed JSON gave the content.
		content.setContentType(ct);
		// The conversation's own type and target fill the message, which matches the rows because
		// every query here filters on both.
		return new Message(c.getInt(c.getColumnIndexOrThrow("_id")), type, targetId,
				c.getString(c.getColumnIndexOrThrow("target_name")), c.getString(c.getColumnIndexOrThrow("from_id")),
				c.getString(c.getColumnIndexOrThrow("from_name")), content,
				MessageDirect.valueOf(c.getString(c.getColumnIndexOrThrow("direct"))),
				MessageStatus.valueOf(c.getString(c.getColumnIndexOrThrow("status"))),
				c.getLong(c.getColumnIndexOrThrow("create_time")));
	}

	private List<Message> queryMessages(String selection, String[] args, String order, String limit) {
		List<Message> list = new ArrayList<Message>();
		if (!ClientUtils.checkAvailable("Conversation.queryMessages")) {
			return list;
		}
		// The limit text goes into SQLite's LIMIT clause, so "offset,limit" skips offset rows.
		Cursor c = db().query(MSG_TABLE, null, selection, args, null, null, order, limit);
		while (c.moveToNext()) {
			list.add(messageFromCursor(c));
		}
		c.close();
		release();
		return list;
	}

	/** The message of this conversation with the given local id, or null. */
	public Message getMessage(int msgId) {
		// Filtering on this conversation as well makes an id from another conversation give null.
		List<Message> list = queryMessages("_id=? AND conv_type=? AND target_id=?",
				new String[] { String.valueOf(msgId), type.toString(), targetId }, null, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/** All messages, the oldest first. */
	public List<Message> getAllMessage() {
		return queryMessages("conv_type=? AND target_id=?", new String[] { type.toString(), targetId }, "create_time ASC, _id ASC", null);
	}

	/** Up to limit messages counted back from the newest, skipping offset; returned oldest first. */
	public List<Message> getMessagesFromNewest(int offset, int limit) {
		// For example, offset 20 and limit 10 sorts newest first, skips the 20 newest and takes
		// the 21st to 30th newest, and the reverse then puts the oldest of them first; equal times
		// are ordered by _id.
		List<Message> list = queryMessages("conv_type=? AND target_id=?", new String[] { type.toString(), targetId },
				"create_time DESC, _id DESC", offset + "," + limit);
		java.util.Collections.reverse(list);
		return list;
	}

	public Message getLatestMessage() {
		// The newest message, or null when the conversation has none.
		List<Message> list = getMessagesFromNewest(0, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * A null latest changes only the unread count; with neither change nothing is written, and any
	 * content other than text leaves the latest text empty.
	 */
	private void updateLatest(Message latest, boolean addUnread) {
		ContentValues cv = new ContentValues();
		if (latest != null) {
			latestType = latest.getContentType();
			latestText = latest.getContent() instanceof TextContent ? ((TextContent) latest.getContent()).getText() : "";
			lastMsgDate = latest.getCreateTime();
			cv.put("latest_type", latestType.ordinal());
			cv.put("latest_text", latestText);
			cv.put("latest_date", lastMsgDate);
		}
		if (addUnread) {
			// The in-memory count is incremented and written back, so the stored value is only
			// right when this object was current, which is why updateUnreadCntAndMsg reloads it
			// first.
			unReadMsgCnt++;
			cv.put("unread_cnt", unReadMsgCnt);
		}
		if (cv.size() > 0) {
			db().update(TABLE, cv, "_id=?", new String[] { String.valueOf(id) });
			release();
		}
	}

	/**
	 * Counts one more unread message and takes the newest stored message as the latest. One lock
	 * for the class: each synced message updates its own Conversation object of the same row.
	 */
	public void updateUnreadCntAndMsg() {
		synchronized (Conversation.class) {
			// Reloading keeps increments made through other objects of the same row: a stored 3
			// with 1 held here becomes 3 and then 4.
			Conversation stored = query(type, targetId);
			if (stored != null) {
				unReadMsgCnt = stored.unReadMsgCnt;
			}
			updateLatest(getLatestMessage(), true);
		}
	}

	/**
	 * Locks this object only, unlike updateUnreadCntAndMsg, which locks the class; returns false
	 * when no row has this id.
	 */
	public synchronized boolean resetUnreadCount() {
		unReadMsgCnt = 0;
		ContentValues cv = new ContentValues();
		cv.put("unread_cnt", 0);
		int rows = db().update(TABLE, cv, "_id=?", new String[] { String.valueOf(id) });
		release();
		return rows > 0;
	}

	public int getId() {
		return id;
	}

	public ConversationType getType() {
		return type;
	}

	public String getTargetId() {
		return targetId;
	}

	/** Avatar file of the other user of a single conversation, or null. */
	public File getAvatar() {
		// Group conversations give null here.
		if (type != ConversationType.single) {
			return null;
		}
		UserInfo info = UserInfo.queryInfo(targetId);
		return info == null ? null : info.getAvatar();
	}

	public long getLastMsgDate() {
		return lastMsgDate;
	}

	public ContentType getLatestType() {
		return latestType;
	}

	public String getLatestText() {
		return latestText;
	}

	/** Single: note name, nickname or username of the user. Group: the group name or its id. */
	public String getDisplayName() {
		// Order for single: note name, then nickname, then the fallback at the end.
		if (type == ConversationType.single) {
			UserInfo info = UserInfo.queryInfo(targetId);
			if (info != null) {
				if (!TextUtils.isEmpty(info.getNotename())) {
					return info.getNotename();
				}
				if (!TextUtils.isEmpty(info.getNickname())) {
					return info.getNickname();
				}
			}
		} else {
			try {
				// Group targets are the group id as text and are parsed to a long for the lookup.
				GroupInfo group = GroupInfo.queryInfo(Long.parseLong(targetId));
				if (group != null && !TextUtils.isEmpty(group.getGroupName())) {
					return group.getGroupName();
				}
			} catch (NumberFormatException e) {
				// a group target that is not a number has no stored group
			}
		}
		// The fallback is the stored title, or the target id when the title is empty.
		return TextUtils.isEmpty(title) ? targetId : title;
	}

	public int getUnReadMsgCnt() {
		return unReadMsgCnt;
	}

	@Override
	public String toString() {
		// The latest text is included as it stands.
		return "Conversation{type=" + type + ", targetId=" + targetId + ", unread=" + unReadMsgCnt + ", latest=" + latestType + ":" + latestText + "}";
	}
}
