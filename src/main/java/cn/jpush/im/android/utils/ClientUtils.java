/*
 * Holds static state shared by the SDK: two concurrent maps of send and progress callbacks keyed
 * by "targetId#msgId", a cached thread pool and a lazily made main-looper Handler. isAllowed and
 * its two aliases gate calls on an app context being set and a non-zero user id. notifyCallback
 * and invokeCallback call the callback at once on the caller's thread. dispatch, dispatchWith,
 * updateProgress and notifySendResult post to the thread the callback picks through
 * isRunInUIThread. A message's callbacks must be registered before notifySendResult, which removes
 * both entries, so each registration gets its send result at most once.
 */
package cn.jpush.im.android.utils;

import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.util.Logger;
import cn.jpush.im.android.AppContextHolder;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.GroupInfo;
import cn.jpush.im.android.api.UserInfo;
import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetGroupMembersCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.api.BasicCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Guards of the local store (the SDK must be initialised and a user logged in) and delivery of
 * results to callbacks, on the UI thread or a background thread as each callback asks.
 */
public class ClientUtils {
	private static final String TAG = "ClientUtils";

	/**
	 * Only matters when the callback is a CreateGroupCallback; any other callback gets the plain
	 * two-argument result whatever the kind.
	 */
	public enum ResultKind {
		PLAIN, WITH_ID
	}

	/** Same meaning as ResultKind; RECEIVE_CONTENT_UNUPLOADED results are plain. */
	public enum ResultType {
		PLAIN, WITH_ID, RECEIVE_CONTENT_UNUPLOADED
	}

	/**
	 * ConcurrentHashMap allows lookups and updates without an outer lock, and it rejects null
	 * values, so a null callback is never stored.
	 */
	private static final Map<String, BasicCallback> sendCallbacks = new ConcurrentHashMap<String, BasicCallback>();
	private static final Map<String, ProgressUpdateCallback> progressCallbacks = new ConcurrentHashMap<String, ProgressUpdateCallback>();
	/**
	 * The cached pool makes threads on demand and reuses idle ones, so background deliveries may
	 * run in any order.
	 */
	private static final ExecutorService background = Executors.newCachedThreadPool();
	/**
	 * Made on the first UI-thread delivery; Looper.getMainLooper() ties it to the main thread
	 * whichever thread creates it.
	 */
	private static Handler mainHandler;

	/** True when the SDK is initialised and a user is logged in. */
	public static boolean isAllowed(String funcName) {
		// A user id of 0 counts as "no user logged in".
		boolean ok = AppContextHolder.appContext != null && SessionInfo.getUserId() != 0;
		if (!ok) {
			Logger.e(TAG, funcName + " refused: SDK not initialised or no user logged in");
		}
		return ok;
	}

	/**
	 * Alias with the same check and the same log line.
	 */
	public static boolean checkAvailable(String funcName) {
		return isAllowed(funcName);
	}

	public static boolean isEnabled(String funcName) {
		return isAllowed(funcName);
	}

	public static void notifyCallback(BasicCallback callback, int code, String msg, ResultKind kind, Object... result) {
		if (callback == null) {
			return;
		}
		// Only the first result element is read, and only as a Long: passing 42L gives id 42,
		// while an Integer 42 or no result gives 0.
		if (kind == ResultKind.WITH_ID && callback instanceof CreateGroupCallback) {
			long id = (result != null && result.length > 0 && result[0] instanceof Long) ? (Long) result[0] : 0L;
			((CreateGroupCallback) callback).gotResult(code, msg, id);
		} else {
			// Runs synchronously on the caller's thread; isRunInUIThread is not consulted here.
			callback.gotResult(code, msg);
		}
	}

	public static void invokeCallback(BasicCallback callback, int code, String msg, ResultType type) {
		// RECEIVE_CONTENT_UNUPLOADED maps to PLAIN; no result object is passed, so a
		// CreateGroupCallback under WITH_ID always receives id 0.
		notifyCallback(callback, code, msg, type == ResultType.WITH_ID ? ResultKind.WITH_ID : ResultKind.PLAIN);
	}

	/** Runs r on the UI thread or on a background thread. */
	public static void runOn(boolean uiThread, Runnable r) {
		run(uiThread, r);
	}

	private static void run(boolean uiThread, Runnable r) {
		if (uiThread) {
			// The class lock makes the handler be created once even if two threads reach this at
			// the same time.
			synchronized (ClientUtils.class) {
				if (mainHandler == null) {
					mainHandler = new Handler(Looper.getMainLooper());
				}
			}
			mainHandler.post(r);
		} else {
			background.execute(r);
		}
	}

	/** Delivers a plain result on the callback's thread. */
	public static void dispatch(final BasicCallback callback, final int code, final String msg) {
		if (callback == null) {
			return;
		}
		// Returns before the callback runs; the code and message are captured by the Runnable.
		run(callback.isRunInUIThread(), new Runnable() {
			public void run() {
				callback.gotResult(code, msg);
			}
		});
	}

	/** Delivers a result with its object to the matching callback type, on the callback's thread. */
	@SuppressWarnings("unchecked")
	public static void dispatchWith(final BasicCallback callback, final int code, final String msg, final Object result) {
		if (callback == null) {
			return;
		}
		run(callback.isRunInUIThread(), new Runnable() {
			public void run() {
				// The first matching instanceof wins. The result must match the callback's type,
				// or the cast throws on the delivery thread.
				if (callback instanceof GetGroupInfoCallback) {
					((GetGroupInfoCallback) callback).gotResult(code, msg, (GroupInfo) result);
				} else if (callback instanceof GetGroupMembersCallback) {
					((GetGroupMembersCallback) callback).gotResult(code, msg, (List<String>) result);
				} else if (callback instanceof GetUserInfoCallback) {
					((GetUserInfoCallback) callback).gotResult(code, msg, (UserInfo) result);
				} else if (callback instanceof CreateGroupCallback) {
					((CreateGroupCallback) callback).gotResult(code, msg, result instanceof Long ? (Long) result : 0L);
				} else {
					// Callbacks of any other type get only the code and message; result is
					// dropped.
					callback.gotResult(code, msg);
				}
			}
		});
	}

	/**
	 * For example, target "u100" and msgId 7 give "u100#7".
	 */
	private static String key(String targetId, int msgId) {
		return targetId + "#" + msgId;
	}

	/**
	 * A null callback unregisters. Registering again under the same key replaces the earlier
	 * callback.
	 */
	public static void registerSendCallback(String targetId, int msgId, BasicCallback callback) {
		if (callback == null) {
			sendCallbacks.remove(key(targetId, msgId));
		} else {
			sendCallbacks.put(key(targetId, msgId), callback);
		}
	}

	public static void registerProgressCallback(String targetId, int msgId, ProgressUpdateCallback callback) {
		if (callback == null) {
			progressCallbacks.remove(key(targetId, msgId));
		} else {
			progressCallbacks.put(key(targetId, msgId), callback);
		}
	}

	/** Gives the send result of a message to the callback set on it (once). */
	public static void notifySendResult(String targetId, int msgId, int code, String desc) {
		// The progress entry goes first so no progress is reported after the result. remove() is
		// atomic, so a second call for the same message finds null and dispatch does nothing.
		progressCallbacks.remove(key(targetId, msgId));
		BasicCallback callback = sendCallbacks.remove(key(targetId, msgId));
		dispatch(callback, code, desc);
	}

	public static void updateProgress(String targetId, int msgId, final double percent) {
		// get() rather than remove(): progress can be reported many times until notifySendResult
		// clears the entry.
		final ProgressUpdateCallback callback = progressCallbacks.get(key(targetId, msgId));
		if (callback == null) {
			return;
		}
		run(callback.isRunInUIThread(), new Runnable() {
			public void run() {
				callback.onProgressUpdate(percent);
			}
		});
	}
}
