package cn.jpush.im.android.helpers;

import cn.jpush.android.im.ImTransport;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.proto.common.imcommands.ImRequest;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Requests sent and not yet answered, by request id. IMReceiver takes a request out when its
 * reply or its timeout arrives.
 */
public class RequestRegistry {
	static final Map<Long, ImRequest> requests = new ConcurrentHashMap<Long, ImRequest>();
	private static final AtomicLong nextRid = new AtomicLong(1);

	/** Gives the request an id, registers it and hands its frame to the IM connection. */
	public static long send(ImRequest request) {
		long rid = nextRid.getAndIncrement();
		request.setRid(rid);
		requests.put(rid, request);
		ImTransport.send(rid, request.getCommand(), request.toFrame(SessionInfo.getUserId()).getBytes(Charset.forName("UTF-8")));
		return rid;
	}
}
