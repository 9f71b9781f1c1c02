/* Stand-in for the JPush push service's connection that carries IM traffic (outside code, not
 * served). One TCP connection to the IM server at host:port (settings: system properties
 * "jpush.im.host" (default 127.0.0.1), "jpush.im.port" (default 7701), "jpush.im.timeout" ms
 * (default 10000), or the static fields). Frames both ways: 4-byte big-endian length + UTF-8 JSON.
 * Every frame received is broadcast to the own package as IM_RESPONSE with extra "im_response"
 * (the frame bytes). A request not answered in time, or not sent because the connection failed,
 * is broadcast as IM_RESPONSE with "im_timeout"=true, "im_cmd" and "rid". After a successful
 * login reply, "push_to_im_data" carries the push-login times. */
package cn.jpush.android.im;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ImTransport {
	public static final String ACTION_IM_RESPONSE = "cn.jpush.im.android.action.IM_RESPONSE";

	public static volatile String host = System.getProperty("jpush.im.host", "127.0.0.1");
	public static volatile int port = Integer.getInteger("jpush.im.port", 7701);
	public static volatile long timeoutMillis = Long.getLong("jpush.im.timeout", 10000L);

	private static volatile Context context;
	private static Socket socket;
	private static DataOutputStream out;
	/** rid -> command of requests still waiting for their reply. */
	private static final Map<Long, Integer> pending = new ConcurrentHashMap<Long, Integer>();
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	public static void init(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	/** Sends one frame; connects first when needed. Never blocks the caller. */
	public static void send(final long rid, final int cmd, final byte[] frame) {
		pending.put(rid, cmd);
		writer.execute(new Runnable() {
			public void run() {
				try {
					DataOutputStream o = connection();
					synchronized (o) {
						o.writeInt(frame.length);
						o.write(frame);
						o.flush();
					}
				} catch (IOException e) {
					close();
					timeout(rid);
				}
			}
		});
		timer.schedule(new Runnable() {
			public void run() {
				timeout(rid);
			}
		}, timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/** Closes the connection; a later send opens a new one. */
	public static synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
		socket = null;
		out = null;
	}

	private static synchronized DataOutputStream connection() throws IOException {
		if (socket != null && !socket.isClosed()) {
			return out;
		}
		final Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), 5000);
		socket = s;
		out = new DataOutputStream(s.getOutputStream());
		final DataInputStream in = new DataInputStream(s.getInputStream());
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						int len = in.readInt();
						if (len < 0 || len > 16 * 1024 * 1024) {
							throw new IOException("bad frame length " + len);
						}
						byte[] frame = new byte[len];
						in.readFully(frame);
						deliver(frame);
					}
				} catch (IOException e) {
					synchronized (ImTransport.class) {
						if (socket == s) {
							close();
						}
					}
				}
			}
		}, "ImTransport-reader");
		reader.setDaemon(true);
		reader.start();
		return out;
	}

	private static void deliver(byte[] frame) {
		Context ctx = context;
		if (ctx == null) {
			return;
		}
		int cmd = 0;
		int code = -1;
		long serverTime = 0;
		try {
			JSONObject json = new JSONObject(new String(frame, Charset.forName("UTF-8")));
			pending.remove(json.optLong("rid", 0));
			cmd = json.optInt("cmd", 0);
			JSONObject resp = json.optJSONObject("response");
			code = resp == null ? 0 : resp.optInt("code", 0);
			serverTime = json.optLong("server_time", 0);
		} catch (Exception e) {
			// undecodable: the receiver rejects it
		}
		Intent intent = new Intent(ACTION_IM_RESPONSE).setPackage(ctx.getPackageName());
		intent.putExtra("im_response", frame);
		ctx.sendBroadcast(intent);
		if (cmd == 1 && code == 0) {
			long now = System.currentTimeMillis();
			Intent times = new Intent(ACTION_IM_RESPONSE).setPackage(ctx.getPackageName());
			times.putExtra("push_to_im_data", "{\"push_login_local_time\":" + now + ",\"push_login_server_time\":"
					+ (serverTime > 0 ? serverTime : now) + "}");
			ctx.sendBroadcast(times);
		}
	}

	private static void timeout(long rid) {
		Integer cmd = pending.remove(rid);
		Context ctx = context;
		if (cmd == null || ctx == null) {
			return;
		}
		Intent intent = new Intent(ACTION_IM_RESPONSE).setPackage(ctx.getPackageName());
		intent.putExtra("im_timeout", true);
		intent.putExtra("im_cmd", cmd.intValue());
		intent.putExtra("rid", rid);
		ctx.sendBroadcast(intent);
	}
}
