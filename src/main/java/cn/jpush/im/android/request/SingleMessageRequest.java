package cn.jpush.im.android.request;

import cn.jpush.proto.common.imcommands.ImRequest;

import com.google.gson.JsonObject;

/**
 * Command 3: sends a single-chat message. Body {"content": message JSON of the message protocol}.
 * The local message id rides along locally only, to find the message when the reply comes.
 */
public class SingleMessageRequest extends ImRequest {
	private final String content;
	private final int msgId;

	public SingleMessageRequest(String content, int msgId) {
		this(3, content, msgId);
	}

	/** For GroupMessageRequest, the same body under another command. */
	protected SingleMessageRequest(int command, String content, int msgId) {
		super(command, null);
		this.content = content;
		this.msgId = msgId;
	}

	public String getContent() {
		return content;
	}

	/** The local id of the message being sent. */
	public int getMsgId() {
		return msgId;
	}

	@Override
	protected void fillBody(JsonObject body) {
		body.addProperty("content", content);
	}
}
