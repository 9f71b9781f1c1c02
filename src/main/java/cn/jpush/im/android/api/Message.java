/*
 * Holds one chat message in two forms: transient fields for local state (row id, parsed content,
 * direction, status, time in milliseconds) and serialized fields that make up the protocol JSON.
 * Conversation builds instances from rows through the package-private constructor and setters.
 * toJson fills msgBody from the content just before serializing, so msgBody is only current after
 * a toJson call.
 */
package cn.jpush.im.android.api;

import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.im.android.utils.JsonConverter;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * One chat message. The serialized fields follow the IM message protocol (version 1); the
 * transient ones are local state kept in the message table.
 */
public class Message {
	/**
	 * Gson skips transient fields by default, so these stay out of the protocol JSON.
	 */
	private transient int _id;
	private transient MessageContent content;
	private transient MessageDirect direct;
	private transient MessageStatus status = MessageStatus.created;
	/** Local time of the message in milliseconds. */
	private transient long timestamp;

	@SerializedName("version")
	private int version = 1;
	@SerializedName("target_type")
	private ConversationType targetType;
	@SerializedName("target_id")
	private String targetID;
	@SerializedName("target_name")
	private String targetName;
	@SerializedName("from_type")
	private String fromType = "user";
	@SerializedName("from_id")
	private String fromID;
	@SerializedName("from_name")
	private String fromName;
	/** Seconds, as in the protocol. */
	@SerializedName("create_time")
	private long createTime;
	@SerializedName("msg_type")
	private ContentType contentType;
	@SerializedName("msg_body")
	private JsonElement msgBody;

	Message() {
	}

	Message(int id, ConversationType targetType, String targetID, String targetName, String fromID, String fromName,
			MessageContent content, MessageDirect direct, MessageStatus status, long timestamp) {
		this._id = id;
		this.targetType = targetType;
		this.targetID = targetID;
		this.targetName = targetName;
		this.fromID = fromID;
		this.fromName = fromName;
		this.content = content;
		// contentType is copied once here; a later setContent leaves it unchanged.
		this.contentType = content == null ? null : content.getContentType();
		this.direct = direct;
		this.status = status;
		// Sets both the millisecond timestamp and the protocol seconds.
		setTimestamp(timestamp);
	}

	public int getId() {
		return _id;
	}

	void setId(int id) {
		this._id = id;
	}

	public int getVersion() {
		return version;
	}

	public ConversationType getTargetType() {
		return targetType;
	}

	public String getTargetID() {
		return targetID;
	}

	public String getTargetName() {
		return targetName;
	}

	public String getFromID() {
		return fromID;
	}

	public String getFromName() {
		return fromName;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public JsonElement getMsgBody() {
		return msgBody;
	}

	public MessageContent getContent() {
		return content;
	}

	void setContent(MessageContent content) {
		this.content = content;
	}

	public MessageDirect getDirect() {
		return direct;
	}

	public MessageStatus getStatus() {
		return status;
	}

	void setStatus(MessageStatus status) {
		this.status = status;
	}

	/** Milliseconds. */
	public long getCreateTime() {
		return timestamp;
	}

	void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		// Integer division truncates, so 1999 ms gives 1 s.
		this.createTime = timestamp / 1000;
	}

	/**
	 * The callback gets the send result (0 on success) once the server answered or the request
	 * timed out.
	 */
	public void setOnSendCompleteCallback(BasicCallback callback) {
		// The callback is keyed by target id and local row id, so the message must already be
		// stored for it to match.
		ClientUtils.registerSendCallback(targetID, _id, callback);
	}

	/**
	 * The message as the protocol JSON. Local-only fields of media content are left out of the
	 * body; custom content sends its values as the body.
	 */
	public String toJson() {
		// The body of custom content is its values, plus "extras" only when extras exist, are not
		// empty, and the values lack that key.
		if (content instanceof CustomContent) {
			JsonObject body = JsonConverter.toJsonTree(((CustomContent) content).getAllValues()).getAsJsonObject();
			if (content.getExtras() != null && !content.getExtras().isEmpty() && !body.has("extras")) {
				body.add("extras", JsonConverter.toJsonTree(content.getExtras()));
			}
			msgBody = body;
		} else if (content != null) {
			JsonObject body = JsonConverter.toJsonTree(content).getAsJsonObject();
			if (content instanceof MediaContent) {
				// Keys that hold only local data, listed in MediaContent.LOCAL_KEYS, are removed
				// before sending.
				for (String key : MediaContent.LOCAL_KEYS) {
					body.remove(key);
				}
			}
			msgBody = body;
		}
		// A null content leaves msgBody as it was before this call.
		return JsonConverter.toJson(this);
	}

	@Override
	public String toString() {
		return "Message{id=" + _id + ", targetType=" + targetType + ", targetID=" + targetID + ", fromID=" + fromID
				+ ", contentType=" + contentType + ", direct=" + direct + ", status=" + status + ", time=" + timestamp + "}";
	}
}
