/*
 * Queues each download on a two-thread pool, so at most two fetches run at once. The file goes to
 * filesDir/jpush_media/<image|voice>/<mediaId>[.format]. Status 0 comes with the file; failures
 * bring a null file and 871501 (HTTP not 200), 871502 (CRC mismatch, file deleted) or
 * ERROR_NETWORK (any exception). The callback runs on its chosen thread through ClientUtils.runOn.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.AppContextHolder;
import cn.jpush.im.android.api.Conversation;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.Message;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.tasks.AbstractTask;
import cn.jpush.im.android.tasks.ImHttpClient;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Fetches the file of a received image or voice message (GET /media/{mediaId} of the IM REST
 * server) into the app's files dir, checks its CRC32 when the message gives one, records the
 * local path on the message content and reports to the callback.
 */
public class MediaDownloader {
	/**
	 * Fixed size 2: further downloads wait in the pool's queue.
	 */
	private static final ExecutorService pool = Executors.newFixedThreadPool(2);

	public void downloadImage(Message message, DownloadCompletionCallback callback) {
		download(message, "image", callback);
	}

	public void downloadVoice(Message message, DownloadCompletionCallback callback) {
		download(message, "voice", callback);
	}

	private void download(final Message message, final String dir, final DownloadCompletionCallback callback) {
		pool.execute(new Runnable() {
			public void run() {
				int status = 0;
				String desc = "ok";
				File file = null;
				try {
					MediaContent content = (MediaContent) message.getContent();
					String mediaId = content.getMediaID();
					if (mediaId == null || mediaId.length() == 0) {
						throw new IllegalStateException("message has no media id");
					}
					String ext = content.getFormat() == null || content.getFormat().length() == 0 ? "" : "." + content.getFormat();
					// Slashes become underscores so the id cannot add directory levels: id "a/b"
					// with format "jpg" gives image/a_b.jpg.
					file = new File(AppContextHolder.appContext.getFilesDir(), "jpush_media/" + dir + "/" + mediaId.replace('/', '_') + ext);
					int code = new ImHttpClient().download(AbstractTask.API_HOST + "/media/" + mediaId, file);
					if (code != 200) {
						status = 871501;
						desc = "download failed, http status " + code;
						file = null;
					} else if (content.getCrc() != 0 && content.getCrc() != crc32(file)) {
						status = 871502;
						desc = "downloaded file is corrupt";
						file.delete();
						file = null;
					} else {
						content.setLocalPath(file.getAbsolutePath());
						// With no conversation found, only the in-memory content gets the local
						// path.
						Conversation conv = JMessageClient.getConversation(message.getTargetType(), message.getTargetID());
						if (conv != null) {
							conv.updateMessageContent(message, content);
						}
					}
				} catch (Exception e) {
					// Any exception, such as a missing app context or a non-media content cast,
					// reports ERROR_NETWORK with the exception's text.
					status = AbstractTask.ERROR_NETWORK;
					desc = String.valueOf(e);
					file = null;
				}
				if (callback != null) {
					// Copied into finals so the anonymous Runnable can capture them.
					final int s = status;
					final String d = desc;
					final File f = file;
					ClientUtils.runOn(callback.isRunInUIThread(), new Runnable() {
						public void run() {
							callback.onComplete(s, d, f);
						}
					});
				}
			}
		});
	}

	private static long crc32(File file) throws java.io.IOException {
		CRC32 crc = new CRC32();
		java.io.InputStream in = new java.io.FileInputStream(file);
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
}
