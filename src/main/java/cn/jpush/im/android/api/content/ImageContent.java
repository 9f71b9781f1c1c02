/*
 * Image message content. Besides the media fields that MediaContent collects, the public
 * constructor reads the picture's pixel width and height from the file header without decoding the
 * pixels.
 */
package cn.jpush.im.android.api.content;

import android.graphics.BitmapFactory;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;

public class ImageContent extends MediaContent {
	@SerializedName("width")
	private int width;
	@SerializedName("height")
	private int height;

	protected ImageContent() {
		contentType = ContentType.image;
	}

	public ImageContent(File file) throws IOException {
		super(file);
		contentType = ContentType.image;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(localPath, opts);
		// When the file can't be read as an image, outWidth and outHeight stay -1, and the max
		// turns that into 0.
		width = Math.max(opts.outWidth, 0);
		height = Math.max(opts.outHeight, 0);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
