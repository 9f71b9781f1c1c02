package cn.jpush.im.android.tasks;

import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.common.resp.NetworkException;
import cn.jpush.im.android.common.resp.ResponseWrapper;
import cn.jpush.im.android.common.resp.ServerException;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.im.android.utils.Hasher;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A REST call of the IM client: doExecute does the request, doPostExecute handles the answer.
 * Asynchronous tasks run one after another on one worker thread (so a logout finishes before a
 * later login); a synchronous task runs on the caller's thread.
 */
public abstract class AbstractTask {
	/** Placeholder host of the REST URLs; ImHttpClient maps it to its configured base URL. */
	public static final String API_HOST = "https://sdk.im.example";
	/** Error code for a REST call that got no answer. */
	public static final int ERROR_NETWORK = 871310;

	private static final ExecutorService serial = Executors.newSingleThreadExecutor();

	protected final BasicCallback mCallback;
	protected final boolean mSync;
	protected final ImHttpClient mHttpClient = new ImHttpClient();

	public AbstractTask(BasicCallback callback, boolean sync) {
		this.mCallback = callback;
		this.mSync = sync;
	}

	/** Runs work after the asynchronous tasks queued before it. */
	public static void enqueue(Runnable work) {
		serial.execute(work);
	}

	protected abstract ResponseWrapper doExecute() throws Exception;

	/** Default: no answer → ERROR_NETWORK; an error status → handleErrorCode; else 0 to the callback. */
	protected void doPostExecute(ResponseWrapper response) throws Exception {
		if (response == null) {
			ClientUtils.dispatch(mCallback, ERROR_NETWORK, "network error");
		} else if (!handleErrorCode(response)) {
			ClientUtils.dispatch(mCallback, 0, "ok");
		}
	}

	/**
	 * Takes an error answer (status outside 2xx): the callback gets the server's error code and
	 * message ({"error":{"code","message"}}) or the HTTP status. Returns false for a success.
	 */
	protected boolean handleErrorCode(ResponseWrapper response) {
		if (response.code >= 200 && response.code < 300) {
			return false;
		}
		int code = response.code;
		String message = "server error " + response.code;
		try {
			JsonObject error = JsonParser.parseString(response.content).getAsJsonObject().getAsJsonObject("error");
			code = error.get("code").getAsInt();
			message = error.get("message").getAsString();
		} catch (RuntimeException e) {
			// body without an error object
		}
		ClientUtils.dispatch(mCallback, code, message);
		return true;
	}

	/** The answer of a GET/POST/PUT, error answers included; null when there was none. */
	protected ResponseWrapper call(String method, String url, String body) {
		try {
			if (method.equals("GET")) {
				return mHttpClient.get(url, auth());
			} else if (method.equals("PUT")) {
				return mHttpClient.put(url, body, auth());
			}
			return mHttpClient.post(url, body, auth());
		} catch (ServerException e) {
			return e.getResponse();
		} catch (NetworkException e) {
			return null;
		}
	}

	protected static String auth() {
		return Hasher.sign(String.valueOf(SessionInfo.getUserId()), SessionInfo.getSessionKey());
	}

	private void run() {
		try {
			doPostExecute(doExecute());
		} catch (Exception e) {
			e.printStackTrace();
			ClientUtils.dispatch(mCallback, ERROR_NETWORK, String.valueOf(e));
		}
	}

	public void execute() {
		if (mSync) {
			run();
		} else {
			serial.execute(new Runnable() {
				public void run() {
					AbstractTask.this.run();
				}
			});
		}
	}
}
