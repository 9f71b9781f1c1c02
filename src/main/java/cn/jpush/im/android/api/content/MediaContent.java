/*
 * Base of file-carrying message content. The file constructor first checks that the file exists,
 * then records its absolute path, a fresh resource id, its size, its lower-cased extension and its
 * CRC32 checksum; the media id is only set later through setMediaID. The body keys are fixed by
 * SerializedName, so renaming a Java field does not change them.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.utils.Hasher;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Content whose file is stored on the media server under mediaId. The local_path, resource_id
 * and file_uploaded fields are kept on this device only and are not sent in the message body.
 */
public abstract class MediaContent extends MessageContent {
	/** Body keys that never leave the device. */
	public static final String[] LOCAL_KEYS = { "local_path", "resource_id", "file_uploaded" };

	@SerializedName("media_id")
	protected String mediaID;
	@SerializedName("media_crc32")
	protected long crc32;
	@SerializedName("format")
	protected String format;
	@SerializedName("fsize")
	protected long fsize;

	@SerializedName("local_path")
	protected String localPath;
	@SerializedName("resource_id")
	protected String resourceId;
	@SerializedName("file_uploaded")
	protected boolean fileUploaded;

	protected MediaContent() {
	}

	protected MediaContent(File file) throws IOException {
		if (file == null || !file.isFile()) {
			// Null, a missing file and a directory all fail here, before any field is set.
			throw new IOException("file not found: " + file);
		}
		localPath = file.getAbsolutePath();
		resourceId = Hasher.createResourceId();
		fsize = file.length();
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// The format is the text after the last dot, lower-cased: "Photo.JPG" gives "jpg" and
		// "a.tar.gz" gives "gz"; a name without a dot gets an empty format.
		format = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
		crc32 = crc32Of(file);
	}

	/**
	 * Reads in 8 KB chunks, so memory use does not grow with file size; the finally block closes
	 * the stream even when a read throws.
	 */
	static long crc32Of(File file) throws IOException {
		CRC32 crc = new CRC32();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				crc.update(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return crc.getValue();
	}

	public String getMediaID() {
		return mediaID;
	}

	public void setMediaID(String mediaID) {
		this.mediaID = mediaID;
	}

	public long getCrc() {
		return crc32;
	}

	public String getFormat() {
		return format;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getResourceId() {
		// Contents built through the no-arg constructor have no id yet; one is created on first
		// request and kept, so this getter never returns null.
		if (resourceId == null) {
			resourceId = Hasher.createResourceId();
		}
		return resourceId;
	}

	public boolean isFileUploaded() {
		return fileUploaded;
	}

	public void setFileUploaded(boolean fileUploaded) {
		this.fileUploaded = fileUploaded;
	}
}
