/*
 * Voice message body: a MediaContent file plus a caller-supplied duration, stored as given without
 * checking it against the audio file.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;

public class VoiceContent extends MediaContent {
	/** Length in seconds. */
	@SerializedName("duration")
	private int duration;

	protected VoiceContent() {
		contentType = ContentType.voice;
	}

	public VoiceContent(File file, int duration) throws IOException {
		super(file);
		contentType = ContentType.voice;
		this.duration = duration;
	}

}
