/*
 * Sends the file's description and turns the answer into the four token fields for a
 * GetTokenCallback. Both network failure and success go through deliver. deliver wraps the token
 * callback in a plain BasicCallback, so ClientUtils.dispatch can run it on the thread the caller
 * asked for. The wrapper ignores dispatch's code and message and forwards the captured values
 * instead. An error status is reported by handleErrorCode on mCallback directly, without the token
 * fields.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.common.resp.ResponseWrapper;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Asks for a media upload token: POST /resource/upload_token with {content_type, resource_id,
 * file_type, md5, fsize}; answer {provider ("qiniu"/"upyun"), token, policy, signature}.
 */
public class GetUploadTokenTask extends AbstractTask {
	private final ContentType contentType;
	private final String resourceId;
	private final int fileType;
	private final String md5;
	private final long fileLength;

	public GetUploadTokenTask(ContentType contentType, String resourceId, int fileType, String md5, long fileLength,
			GetTokenCallback callback, boolean sync) {
		super(callback, sync);
		this.contentType = contentType;
		this.resourceId = resourceId;
		this.fileType = fileType;
		this.md5 = md5;
		this.fileLength = fileLength;
	}

	@Override
	protected ResponseWrapper doExecute() throws Exception {
		JsonObject body = new JsonObject();
		// Sends the content type's toString text; a null type is sent as the string "null".
		body.addProperty("content_type", String.valueOf(contentType));
		body.addProperty("resource_id", resourceId);
		body.addProperty("file_type", fileType);
		body.addProperty("md5", md5);
		body.addProperty("fsize", fileLength);
		return call("POST", API_HOST + "/resource/upload_token", body.toString());
	}

	@Override
	protected void doPostExecute(ResponseWrapper response) throws Exception {
		// The constructor only accepts a GetTokenCallback, so this cast cannot fail; a null
		// callback casts fine, and deliver then does nothing.
		final GetTokenCallback callback = (GetTokenCallback) mCallback;
		if (response == null) {
			deliver(callback, ERROR_NETWORK, "network error", null, null, null, null);
		} else if (!handleErrorCode(response)) {
			JsonObject json = JsonParser.parseString(response.content).getAsJsonObject();
			// A missing or JSON-null field becomes null; a body that is not an object throws, and
			// AbstractTask reports ERROR_NETWORK.
			deliver(callback, 0, "ok", text(json, "provider"), text(json, "token"), text(json, "policy"), text(json, "signature"));
		}
	}

	private static String text(JsonObject json, String key) {
		JsonElement e = json.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static void deliver(final GetTokenCallback callback, final int status, final String desc, final String provider,
			final String token, final String policy, final String signature) {
		if (callback == null) {
			return;
		}
		// The wrapper copies isRunInUIThread so that dispatch picks the same thread the token
		// callback requested.
		ClientUtils.dispatch(new BasicCallback(callback.isRunInUIThread()) {
			@Override
			public void gotResult(int code, String message) {
				callback.gotResult(status, desc, provider, token, policy, signature);
			}
		}, status, desc);
	}

	public abstract static class GetTokenCallback extends BasicCallback {
		public GetTokenCallback() {
		}

		public GetTokenCallback(boolean isRunInUIThread) {
			super(isRunInUIThread);
		}

		@Override
		public void gotResult(int status, String desc) {
			gotResult(status, desc, null, null, null, null);
		}

		public abstract void gotResult(int status, String desc, String provider, String token, String policy, String signature);
	}
}
