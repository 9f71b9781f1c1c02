/*
 * Plain-text message body: the text goes under the key "text", and both constructors fix the
 * content type to text.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.SerializedName;

public class TextContent extends MessageContent {
	@SerializedName("text")
	private String text;

	protected TextContent() {
		contentType = ContentType.text;
	}

	public TextContent(String text) {
		this.text = text;
		contentType = ContentType.text;
	}

	public String getText() {
		return text;
	}
}
