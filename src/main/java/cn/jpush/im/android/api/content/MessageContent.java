package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Body of a message ("msg_body" of the message protocol). The content type is kept outside the
 * body, in the message's "msg_type".
 */
public abstract class MessageContent {
	protected transient ContentType contentType;

	@SerializedName("extras")
	protected Map<String, String> extras = new HashMap<String, String>();

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public Map<String, String> getExtras() {
		return extras;
	}

	public void setExtras(Map<String, String> extras) {
		this.extras = extras;
	}

	public String getStringExtra(String key) {
		return extras == null ? null : extras.get(key);
	}

}
