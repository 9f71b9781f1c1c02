/*
 * Uploads a local media file to one of two storage providers, either for a message's MediaContent
 * or as a bare image file whose media ID is handed back. startUpload fixes the resource ID, then
 * either reuses a cached qiniu image token or asks GetUploadTokenTask for one. tokenCallback picks
 * the provider named in the reply and starts that upload. Provider callbacks push progress to
 * ClientUtils, send authorization failures back through requestUploadToken, and end in
 * finishUpload, which records the outcome on the message and notifies the caller. Every upload or
 * uploadFile call overwrites the fields below.
 */
package cn.jpush.im.android.utils;

import android.text.TextUtils;

import cn.jpush.android.util.Logger;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.Message;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.tasks.GetUploadTokenTask;
import cn.jpush.im.api.BasicCallback;

import java.io.File;

import org.json.JSONObject;

public class MediaUploader {

	private static final String TAG = MediaUploader.class.getSimpleName();

	private Message message; // 处理消息时使用
	private MediaContent mediaContent; // 处理消息时使用
	/**
	 * True when upload(Message, ...) started the work; message and mediaContent are only set in
	 * that mode, and every use of them is guarded by this flag.
	 */
	private boolean isMessageMode = false;

	private String localPath;
	private ContentType contentType;
	private BasicCallback callback;

	/**
	 * resourceId comes from the content or is freshly generated; mediaId is built as
	 * provider/contentType/resourceId just before each provider upload, and uploadFile callers
	 * receive it.
	 */
	private String resourceId;
	private String mediaId;

	private GetUploadTokenTask.GetTokenCallback tokenCallback = new GetUploadTokenTask.GetTokenCallback(false) {

		// Lives on this one callback object, so the first token and every re-request after an
		// authorization failure share one budget of three.
		int attempts = 0; // 获取 token 的次数

		@Override
		public void gotResult(int status, String desc, String provider, String token, String policy, String signature) {
			// A status of 0 means a token arrived; any other status goes straight to finishUpload
			// with the task's description.
			if (status == 0) {
				if (attempts < 3) {
					attempts++;
					try {
						// Backs off before each attempt: 2 s on the first reply, then 4 s, then 8
						// s. An interrupt only ends the wait early, and the upload goes on.
						Thread.sleep((long) (1000 * Math.pow(2, attempts)));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (provider.equals("qiniu")) {
						Logger.ii();
						uploadToQiniu(token);
					} else if (provider.equals("upyun")) {
						StringBuilder builder = new StringBuilder();
						builder.append("do upload to upyun ! policy = ").append(policy).append(" signature = ").append(signature);
						Logger.ii();
						com.upyun.jpush.api.c uploadManager = new com.upyun.jpush.api.c();
						// For type T and resource R this gives upyun/T/R where File.separator is
						// "/"; it is set on the content first so finishUpload saves it with the
						// message.
						mediaId = provider + File.separator + contentType.toString() + File.separator + resourceId;
						if (isMessageMode) {
							mediaContent.setMediaID(mediaId);
						}
						try {
							uploadManager.a(policy, signature, contentType, localPath, upyunProgressListener, upyunCallback);
						} catch (Exception e) {
							// A failure to start the upload reports 871403, the same code used for
							// a failed transfer.
							finishUpload(false, 871403, "upload to upyun error!");
							e.printStackTrace();
						}
					} else {
						Logger.ii();
						finishUpload(false, 871403, "unsupported provider!");
					}
				} else {
					// A fourth token reply can only follow three authorization failures, so the
					// upload stops with 871402 instead of retrying.
					Logger.ee();
					finishUpload(false, 871402, "authentication error ! the generated token cannot pass the authentication");
				}

			} else {
				finishUpload(false, status, desc);
			}
		}

	};

	// 七牛上传回调
	private com.qiniu.android.jpush.storage.g qiniuCallback = new com.qiniu.android.jpush.storage.g() {
		@Override
		public void a(com.qiniu.android.jpush.http.g info, JSONObject response) {
			StringBuilder builder = new StringBuilder();
			builder.append("qiniu info = ").append(info.c).append(" response = ").append(response);
			Logger.ii();
			// When info.d is "no token" or info.a is 401, a new token is requested through
			// tokenCallback and counts toward its limit. info.a from 200 to 299 finishes
			// successfully.
			if (info != null && info.d != null && (info.d.equals("no token") || info.a == 401)) {
				Logger.ii();
				requestUploadToken(contentType, resourceId, localPath, tokenCallback);
			} else if (info != null && info.a >= 200 && info.a < 300) {
				Logger.ii();
				finishUpload(true, 0, "upload to qiniu success");
				// The final 1.0 comes only from here and from the upyun success path, because both
				// progress listeners drop a value of exactly 1.
				if (isMessageMode) {
					ClientUtils.updateProgress(message.getTargetID(), message.getId(), 1.0);
				}
			} else {
				finishUpload(false, 871403, "upload to qiniu error!");
			}
		}
	};

	// 七牛上传进度
	private com.qiniu.android.jpush.storage.h qiniuUploader;
	/**
	 * Forwards only rising fractions below 1, so repeated or shrinking reports are dropped;
	 * lastProgress stays on this listener across uploads by the same instance.
	 */
	private ProgressUpdateCallback progressListener = new ProgressUpdateCallback(false) {
		double lastProgress = 0;

		@Override
		public final void onProgressUpdate(double percent) {
			if (lastProgress < percent && percent != 1) {
				lastProgress = percent;
				if (isMessageMode) {
					ClientUtils.updateProgress(message.getTargetID(), message.getId(), lastProgress);
				}
			}
		}
	};

	/**
	 * 又拍云上传进度
	 */
	private com.upyun.jpush.api.listener.b upyunProgressListener = new com.upyun.jpush.api.listener.b() {

		double lastProgress = 0;

		@Override
		public void a(long current, long total) {
			// Fraction of bytes sent: 512 of 2048 gives 0.25. The same rising, below-1 filter as
			// the qiniu listener applies.
			double percent = current / (total * 1.0);
			if (lastProgress < percent && percent != 1) {
				lastProgress = percent;
				if (isMessageMode) {
					ClientUtils.updateProgress(message.getTargetID(), message.getId(), percent);
				}
			}
		}

	};

	/**
	 * 又拍云上传回调
	 */
	private com.upyun.jpush.api.listener.a upyunCallback = new com.upyun.jpush.api.listener.a() {
		@Override
		public void a(boolean result, int statusCode) {
			if (result) { // 上传成功
				if (isMessageMode) {
					ClientUtils.updateProgress(message.getTargetID(), message.getId(), 1.0);
				}
				finishUpload(true, 0, "upload to upyun success");
			} else {
				// 401 and 403 re-request a token and share tokenCallback's attempt count; any
				// other failure ends the upload with 871403.
				if (statusCode == 401 || statusCode == 403) {
					Logger.ii();
					requestUploadToken(contentType, resourceId, localPath, tokenCallback);
				} else {
					finishUpload(false, 871403, "upload to upyun error.");
				}
			}
		}
	};

	/**
	 * Path, type and resource ID all come from the message's MediaContent, which gets the media ID
	 * and the uploaded flag written back.
	 */
	public final void upload(Message msg, BasicCallback callback) {
		isMessageMode = true;
		message = msg;
		mediaContent = (MediaContent) message.getContent();
		localPath = mediaContent.getLocalPath();
		contentType = msg.getContentType();
		startUpload(callback);
	}

	/**
	 * File mode always uploads as an image. The callback must be an UploadCallback, because
	 * finishUpload casts to it to pass back the media ID.
	 */
	public final void uploadFile(File file, UploadCallback callback) {
		isMessageMode = false;
		contentType = ContentType.image;
		localPath = file.getAbsolutePath();
		startUpload(callback);
	}

	private void startUpload(BasicCallback callback) {
		this.callback = callback;
		if (isMessageMode) {
			resourceId = mediaContent.getResourceId();
		} else {
			resourceId = Hasher.createResourceId(); // 生成 resourceId
		}
		String provider = SessionInfo.getUploadProvider();
		// A missing provider setting is treated like upyun, which always requests a fresh token.
		if ((provider == null) || provider.equals("upyun")) {
			requestUploadToken(contentType, resourceId, localPath, tokenCallback);
		} else if (provider.equals("qiniu")) {
			// 只有图片类型有已缓存的七牛 token
			String existToken = null;
			switch (contentType) {
			case image:
				existToken = SessionInfo.getQiniuImageToken();
				break;
			default:
				break;
			}

			// An empty or absent cached token, or any non-image type, falls back to a token
			// request.
			if (TextUtils.isEmpty(existToken)) {
				requestUploadToken(contentType, resourceId, localPath, tokenCallback);
			} else {
				// Using the cached token skips tokenCallback, so there is no back-off delay and no
				// attempt is counted.
				uploadToQiniu(existToken);
			}
		}
	}

	/**
	 * 开始上传到七牛
	 */
	private void uploadToQiniu(String qiniutoken) {
		com.qiniu.android.jpush.storage.c qiniuUploadManager = new com.qiniu.android.jpush.storage.c();
		// Same provider/type/resource layout as the upyun branch, with the provider fixed to
		// qiniu.
		mediaId = "qiniu" + File.separator + contentType.toString() + File.separator + resourceId;
		if (isMessageMode) {
			mediaContent.setMediaID(mediaId);
		}
		qiniuUploader = new com.qiniu.android.jpush.storage.h(progressListener);
		qiniuUploadManager.a(new File(localPath), mediaId, qiniutoken, qiniuCallback, qiniuUploader);
	}

	/**
	 * 根据文件信息请求上传 token，结果通过 callback 返回
	 */
	private static void requestUploadToken(ContentType type, String resourceId, String localPath, GetUploadTokenTask.GetTokenCallback callback) {
		// Gathers what GetUploadTokenTask needs: the file length (0 for an absent file, per
		// File.length), a content type code that stays 1 if detection throws, and the lowercased
		// encoded file digest.
		File file = new File(localPath);
		long fileLength = file.length();
		int contentType = 1;
		try {
			contentType = com.upyun.jpush.api.utils.b.a(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String md5 = Hasher.encode(FileUtil.digest(localPath)).toLowerCase();
		GetUploadTokenTask task = new GetUploadTokenTask(type, resourceId, contentType, md5, fileLength, callback, false);
		task.execute();
	}

	private void finishUpload(boolean isSuccess, int status, String desc) {
		// A nonzero status marks the message send_fail. Otherwise the uploaded flag takes
		// isSuccess and the content is saved, which also persists the media ID set earlier.
		if (!(status == 0) && isMessageMode) {
			JMessageClient.getConversation(message.getTargetType(), message.getTargetID()).updataMessageStatus(message, MessageStatus.send_fail); // 更新消息状态为发送失败
		} else if (isMessageMode) {
			mediaContent.setFileUploaded(isSuccess);
			JMessageClient.getConversation(message.getTargetType(), message.getTargetID()).updateMessageContent(message, mediaContent); // 保存文件上传状态
		}
		if (callback != null) {
			try {
				// mediaId stays null until a provider upload begins.
				if (isMessageMode) {
					ClientUtils.invokeCallback(callback, status, desc, ClientUtils.ResultType.RECEIVE_CONTENT_UNUPLOADED);
				} else {
					((UploadCallback) callback).gotResult(status, desc, mediaId);
				}
			} catch (Throwable e) {
				// Exceptions from the caller's callback are logged and swallowed, so they do not
				// propagate into the provider callbacks that called finishUpload.
				Logger.logException();
			}
		}
	}

	/**
	 * Callback for uploadFile that adds the media ID to the result.
	 */
	public static abstract class UploadCallback extends BasicCallback {
		private static final String TAG = UploadCallback.class.getSimpleName();

		protected UploadCallback() {
		}

		protected UploadCallback(boolean isAsyncMode) {
			super(isAsyncMode);
		}

		@Override
		public void gotResult(int status, String desc) {
			// Reaching the two-argument form logs an error and forwards status -1, an empty
			// description and no media ID.
			Logger.ee();
			gotResult(-1, "", null);
		}

		public abstract void gotResult(int status, String desc, String mediaId);
	}

}
