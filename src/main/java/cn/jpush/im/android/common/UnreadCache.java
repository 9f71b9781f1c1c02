/*
 * Keeps a process-wide, in-memory tally of unread messages, grouped first by session key and then
 * by target id. A count grows by one per addMessage, and clear drops a target's count entirely.
 * Every method locks the single instance.
 */
package cn.jpush.im.android.common;

import android.content.Context;

import cn.jpush.im.android.api.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Unread messages counted in memory, per IM session and per conversation target.
 */
public class UnreadCache {
	private static UnreadCache instance;
	private final Map<Integer, Map<String, Integer>> counts = new HashMap<Integer, Map<String, Integer>>();

	private UnreadCache() {
	}

	/**
	 * The context argument is not used; the first call creates the one instance.
	 */
	public static synchronized UnreadCache getInstance(Context context) {
		if (instance == null) {
			instance = new UnreadCache();
		}
		return instance;
	}

	public synchronized void addMessage(int sessionKey, Message message) {
		Map<String, Integer> session = counts.get(sessionKey);
		if (session == null) {
			session = new HashMap<String, Integer>();
			counts.put(sessionKey, session);
		}
		// The first message for a target stores 1, and a third message for the same target turns 2
		// into 3.
		Integer n = session.get(message.getTargetID());
		session.put(message.getTargetID(), n == null ? 1 : n + 1);
	}

	public synchronized void clear(int sessionKey, String targetId) {
		Map<String, Integer> session = counts.get(sessionKey);
		if (session != null) {
			session.remove(targetId);
		}
	}
}
