package cn.jpush.im.android.request;

/**
 * Command 4: sends a group-chat message. Body {"content": message JSON of the message protocol},
 * as SingleMessageRequest.
 */
public class GroupMessageRequest extends SingleMessageRequest {

	public GroupMessageRequest(String content, int msgId) {
		super(4, content, msgId);
	}
}
