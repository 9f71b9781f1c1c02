/*
 * Stand-in for the shop's camera system, which is outside the app and can't be had here: the
 * address (DSP) server, the video web server, the cameras' stream server and the cameras' XML
 * command socket (recorded-video playback and voice intercom). All on loopback (127.0.0.1, any
 * free ports), plain JDK, answers computed from a small in-memory camera table.
 *
 * - Address server (HTTP, DspHttpClient): GET /GetWebAddress?username=u -> {"webAddress":"127.0.0.1:<web port>"}
 *   for a user with cameras or added by addUser (a shop without cameras), {"webAddress":""} otherwise.
 * - Video web server (HTTP, VideoHttpClient / CCHttpClient):
 *   GET /GetCamerasByUsername?username=u -> {"child":[{"cameraId","cameraName","status":"1"|"0"}]}
 *   (no "status" for a camera whose reportsStatus is false: a device that never reported);
 *   GET /PtzControl?sxtid&type&action&speed -> recorded (ptzCalls()), {"result":1} for an online camera, else 0;
 *   GET /GetVideoAddressHandler?sxtid=c -> "127.0.0.1:<stream port>", "offline", or 404 for an unknown camera.
 * - Stream server (TCP, the wire format at the top of RecvThread): after "PLAY<!ROW>user<!ROW>camera<!ROW>"
 *   for an online camera of that user it sends, every 40 ms, an "RVDA" packet of 320 G.711 A-law
 *   samples (a 1000 Hz tone of amplitude 8000 at 8 kHz, so 8 samples a period, phase 0 at each
 *   packet start) and, every other tick, an "RYDV" packet with resolution index 0 holding a 160x120
 *   frame in the X264Com stand-in's format (pixel (x,y) of frame k: RGB565 of red (x*8+k*16)&255,
 *   green y*2&255, blue k*8&255). It stops when the camera goes offline or endStreams is called.
 * - Command socket (TCP, ClientSocket/PlayerCmdSocket XML, params read by position):
 *   9999 -> 9999; 134 [sxtid,start,stop] -> 137 [result,fileNum,totalLen,sxtid,ip,port,sockId,processId]
 *   (1 with the camera's recordings overlapping start..stop, 0 none, 3 offline, 4 unknown camera);
 *   138 [sxtid,sockId,processId,type,param] -> 139 [sxtid,processId,1 known session|0];
 *   402 [nodeId,type,side,""] -> 403 [nodeId,busy flag,supported,accepted,side] and, when accepted,
 *   404 ["127.0.0.1",port,side,processId]; 405 [nodeId,source,ip,port,side,processId] and
 *   407 [nodeId,side] end the voice session of that side; hangUp() pushes 406 [side].
 *   (The voice audio transport itself is in no client class; the 404 address is the stream server.)
 */
package standin.camera;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraServer {
	public static final String HOST = "127.0.0.1";
	static final byte[] TOKEN = "<!ROW>".getBytes(StandardCharsets.US_ASCII);
	static final int WIDTH = 160, HEIGHT = 120, AUDIO_SAMPLES = 320, AMPLITUDE = 8000;

	public static class Camera {
		public final String username, id, name;
		public volatile boolean online;
		public volatile boolean voice = true;
		public volatile boolean reportsStatus = true;
		/** {start, stop, bytes}; times as "yyyy-MM-dd HH:mm:ss" so they compare as text */
		final List<String[]> recordings = new CopyOnWriteArrayList<String[]>();

		Camera(String username, String id, String name, boolean online) {
			this.username = username;
			this.id = id;
			this.name = name;
			this.online = online;
		}
	}

	public static class PtzCall {
		public final String cameraId;
		public final int type, action, speed;

		PtzCall(String cameraId, int type, int action, int speed) {
			this.cameraId = cameraId;
			this.type = type;
			this.action = action;
			this.speed = speed;
		}
	}

	private final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
	private final Set<String> users = ConcurrentHashMap.newKeySet();
	private final List<PtzCall> ptzCalls = new CopyOnWriteArrayList<PtzCall>();
	private final List<String> commands = new CopyOnWriteArrayList<String>();
	/** "cameraId/side" -> processId of a voice session */
	private final Map<String, String> voice = new ConcurrentHashMap<String, String>();
	/** processId -> cameraId of a playback session */
	private final Map<String, String> playback = new ConcurrentHashMap<String, String>();
	private final Map<Socket, String> streams = new ConcurrentHashMap<Socket, String>();
	private final Set<Socket> cmdClients = ConcurrentHashMap.newKeySet();
	private final AtomicInteger counter = new AtomicInteger(1000);
	private HttpServer dsp, web;
	private ServerSocket streamServer, cmdServer;
	private volatile boolean running;

	public synchronized Camera addCamera(String username, String id, String name, boolean online) {
		Camera c = new Camera(username, id, name, online);
		cameras.put(id, c);
		return c;
	}

	/** A shop known to the address server, with no camera of its own. */
	public void addUser(String username) {
		users.add(username);
	}

	public void addRecording(String cameraId, String start, String stop, int bytes) {
		camera(cameraId).recordings.add(new String[] { start, stop, String.valueOf(bytes) });
	}

	public synchronized Camera camera(String id) {
		return id == null ? null : cameras.get(id);
	}

	public void start() throws IOException {
		InetAddress lo = InetAddress.getByName(HOST);
		dsp = HttpServer.create(new InetSocketAddress(lo, 0), 0);
		dsp.createContext("/GetWebAddress", ex -> reply(ex, webAddressOf(query(ex).get("username"))));
		web = HttpServer.create(new InetSocketAddress(lo, 0), 0);
		web.createContext("/GetCamerasByUsername", ex -> reply(ex, cameraList(query(ex).get("username"))));
		web.createContext("/PtzControl", ex -> reply(ex, ptz(query(ex))));
		web.createContext("/GetVideoAddressHandler", ex -> reply(ex, streamAddressOf(query(ex).get("sxtid"))));
		streamServer = new ServerSocket(0, 50, lo);
		cmdServer = new ServerSocket(0, 50, lo);
		running = true;
		dsp.start();
		web.start();
		accept(streamServer, this::stream);
		accept(cmdServer, this::commandClient);
	}

	public void stop() {
		running = false;
		if (dsp != null) {
			dsp.stop(0);
			web.stop(0);
		}
		close(streamServer);
		close(cmdServer);
		for (Socket s : streams.keySet()) {
			close(s);
		}
		for (Socket s : cmdClients) {
			close(s);
		}
	}

	public String dspAddress() {
		return HOST + ":" + dsp.getAddress().getPort();
	}

	public String webAddress() {
		return HOST + ":" + web.getAddress().getPort();
	}

	public int streamPort() {
		return streamServer.getLocalPort();
	}

	public int cmdPort() {
		return cmdServer.getLocalPort();
	}

	public List<PtzCall> ptzCalls() {
		return ptzCalls;
	}

	/** Names of the commands received on the command socket, in order ("134", "9999", ...). */
	public List<String> commands() {
		return commands;
	}

	/** How many clients are connected to the command socket now. */
	public int commandClients() {
		return cmdClients.size();
	}

	/** Ends the command connections normally (the client reads the end of the stream); they no longer count in commandClients(). */
	public void endCommandClients() throws IOException {
		for (Socket s : cmdClients) {
			cmdClients.remove(s);
			s.shutdownOutput();
		}
	}

	public boolean inVoice(String cameraId, int side) {
		return voice.containsKey(cameraId + "/" + side);
	}

	/** How many streams are being sent now. */
	public int openStreams() {
		return streams.size();
	}

	/** Ends the streams of a camera now playing (the client sees the stream end). */
	public void endStreams(String cameraId) {
		for (Map.Entry<Socket, String> e : streams.entrySet()) {
			if (e.getValue().equals(cameraId)) {
				close(e.getKey());
			}
		}
	}

	/** The camera's side hangs up a voice session: pushes 406 [side]. */
	public boolean hangUp(String cameraId, int side) {
		if (voice.remove(cameraId + "/" + side) == null) {
			return false;
		}
		String xml = command(counter.incrementAndGet(), 406, "COMMAND_REQUEST", "type", String.valueOf(side));
		for (Socket s : cmdClients) {
			send(s, xml);
		}
		return true;
	}

	/* ---------------- HTTP ---------------- */

	private synchronized String webAddressOf(String username) {
		JsonObject o = new JsonObject();
		boolean known = username != null && users.contains(username);
		for (Camera c : cameras.values()) {
			known |= c.username.equals(username);
		}
		o.addProperty("webAddress", known ? webAddress() : "");
		return o.toString();
	}

	private synchronized String cameraList(String username) {
		JsonArray child = new JsonArray();
		for (Camera c : cameras.values()) {
			if (c.username.equals(username)) {
				JsonObject o = new JsonObject();
				o.addProperty("cameraId", c.id);
				o.addProperty("cameraName", c.name);
				if (c.reportsStatus) {
					o.addProperty("status", c.online ? "1" : "0");
				}
				child.add(o);
			}
		}
		JsonObject o = new JsonObject();
		o.add("child", child);
		return o.toString();
	}

	private String ptz(Map<String, String> q) {
		PtzCall call;
		try {
			call = new PtzCall(q.get("sxtid"), Integer.parseInt(q.get("type")), Integer.parseInt(q.get("action")),
					Integer.parseInt(q.get("speed")));
		} catch (RuntimeException e) {
			return null;
		}
		ptzCalls.add(call);
		Camera c = camera(call.cameraId);
		return "{\"result\":" + (c != null && c.online ? 1 : 0) + "}";
	}

	private String streamAddressOf(String cameraId) {
		Camera c = camera(cameraId);
		return c == null ? null : c.online ? HOST + ":" + streamPort() : "offline";
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	/** body null: 404 */
	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] b = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(body == null ? 404 : 200, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	/* ---------------- stream server ---------------- */

	private interface Client {
		void serve(Socket s) throws IOException;
	}

	private void accept(final ServerSocket server, final Client client) {
		Thread t = new Thread(() -> {
			while (running) {
				try {
					final Socket s = server.accept();
					new Thread(() -> {
						try {
							client.serve(s);
						} catch (IOException e) {
							// the client went away
						} finally {
							close(s);
						}
					}).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void stream(Socket s) throws IOException {
		s.setSoTimeout(10000);
		String[] req = readPlay(s.getInputStream());
		Camera c = req == null ? null : camera(req[2]);
		if (c == null || !"PLAY".equals(req[0]) || !c.username.equals(req[1]) || !c.online) {
			return;
		}
		streams.put(s, c.id);
		try {
			OutputStream out = s.getOutputStream();
			int tick = 0, frame = 0, sample = 0;
			while (running && c.online && !s.isClosed()) {
				byte[] alaw = new byte[AUDIO_SAMPLES];
				for (int i = 0; i < alaw.length; i++, sample++) {
					alaw[i] = linearToAlaw((int) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * 1000 * sample / 8000.0)));
				}
				out.write(packet("RVDA", tick, alaw));
				if (tick % 2 == 0) {
					out.write(packet("RYDV", 0, frame(frame++)));
				}
				out.flush();
				tick++;
				sleep(40);
			}
		} finally {
			streams.remove(s);
		}
	}

	/** {"PLAY", username, cameraId} from "PLAY<!ROW>u<!ROW>c<!ROW>", null when malformed */
	private static String[] readPlay(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		String text = "";
		while (b.size() < 1024) {
			int c = in.read();
			if (c < 0) {
				return null;
			}
			b.write(c);
			text = new String(b.toByteArray(), StandardCharsets.UTF_8);
			if (text.split("<!ROW>", -1).length == 4) {
				String[] p = text.split("<!ROW>", -1);
				return new String[] { p[0], p[1], p[2] };
			}
		}
		return null;
	}

	static byte[] frame(int k) {
		byte[] f = new byte[8 + WIDTH * HEIGHT * 2];
		putInt(f, 0, WIDTH);
		putInt(f, 4, HEIGHT);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int r = (x * 8 + k * 16) & 255, g = (y * 2) & 255, b = (k * 8) & 255;
				int px = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				int p = 8 + (y * WIDTH + x) * 2;
				f[p] = (byte) px;
				f[p + 1] = (byte) (px >> 8);
			}
		}
		return f;
	}

	private static byte[] packet(String magic, int third, byte[] payload) {
		byte[] p = new byte[12 + payload.length + TOKEN.length];
		System.arraycopy(magic.getBytes(StandardCharsets.US_ASCII), 0, p, 0, 4);
		putInt(p, 4, payload.length);
		putInt(p, 8, third);
		System.arraycopy(payload, 0, p, 12, payload.length);
		System.arraycopy(TOKEN, 0, p, 12 + payload.length, TOKEN.length);
		return p;
	}

	/** G.711 A-law of one 16-bit sample: sign, 3-bit segment, 4-bit step, even bits inverted. */
	static byte linearToAlaw(int pcm) {
		int sign = pcm >= 0 ? 0x80 : 0;
		int m = Math.min(Math.abs(pcm), 32767);
		int seg = 0;
		while (seg < 7 && m >= (256 << seg)) {
			seg++;
		}
		int step = seg == 0 ? m >> 4 : (m >> (seg + 3)) & 0x0F;
		return (byte) ((sign | (seg << 4) | step) ^ 0x55);
	}

	private static void putInt(byte[] b, int p, int v) {
		b[p] = (byte) v;
		b[p + 1] = (byte) (v >> 8);
		b[p + 2] = (byte) (v >> 16);
		b[p + 3] = (byte) (v >> 24);
	}

	/* ---------------- command socket ---------------- */

	private static final Pattern TAG = Pattern.compile("<(id|name|value)(?:\\s*/>|>(.*?)</\\1>)", Pattern.DOTALL);

	private void commandClient(Socket s) throws IOException {
		cmdClients.add(s);
		try {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				pending.write(buf, 0, n);
				String text = new String(pending.toByteArray(), "GB2312");
				int end;
				while ((end = text.indexOf("</command>")) >= 0) {
					String xml = text.substring(text.lastIndexOf("<?xml", end) < 0 ? 0 : text.lastIndexOf("<?xml", end), end);
					text = text.substring(end + "</command>".length());
					onCommand(s, xml);
				}
				pending.reset();
				pending.write(text.getBytes("GB2312"));
			}
		} finally {
			cmdClients.remove(s);
		}
	}

	private void onCommand(Socket s, String xml) {
		String id = "0", name = null;
		List<String> p = new ArrayList<String>();
		Matcher m = TAG.matcher(xml);
		while (m.find()) {
			String v = m.group(2) == null ? "" : unescape(m.group(2).trim());
			if (m.group(1).equals("id")) {
				id = v;
			} else if (m.group(1).equals("name")) {
				name = v;
			} else {
				p.add(v);
			}
		}
		if (name == null) {
			return;
		}
		commands.add(name);
		int cid;
		try {
			cid = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			cid = 0;
		}
		if (name.equals("9999")) {
			send(s, command(cid, 9999, "COMMAND_RESPONSE"));
		} else if (name.equals("134") && p.size() >= 3) {
			send(s, command(cid, 137, "COMMAND_RESPONSE", playback(p.get(0), p.get(1), p.get(2))));
		} else if (name.equals("138") && p.size() >= 3) {
			boolean known = p.get(0).equals(playback.get(p.get(2)));
			send(s, command(cid, 139, "COMMAND_RESPONSE", "sxtid", p.get(0), "processid", p.get(2), "result", known ? "1" : "0"));
		} else if (name.equals("402") && p.size() >= 3) {
			voiceRequest(s, cid, p.get(0), p.get(2));
		} else if (name.equals("405") && p.size() >= 6) {
			voice.remove(p.get(0) + "/" + p.get(4), p.get(5));
		} else if (name.equals("407") && p.size() >= 2) {
			voice.remove(p.get(0) + "/" + p.get(1));
		}
	}

	private String[] playback(String sxtid, String start, String stop) {
		Camera c = camera(sxtid);
		int result, files = 0;
		long bytes = 0;
		String sock = "0", process = "";
		if (c == null) {
			result = 4;
		} else if (!c.online) {
			result = 3;
		} else {
			for (String[] r : c.recordings) {
				if (r[0].compareTo(stop) <= 0 && r[1].compareTo(start) >= 0) {
					files++;
					bytes += Long.parseLong(r[2]);
				}
			}
			result = files > 0 ? 1 : 0;
			if (files > 0) {
				sock = String.valueOf(counter.incrementAndGet());
				process = String.valueOf(counter.incrementAndGet());
				playback.put(process, sxtid);
			}
		}
		return new String[] { "result", String.valueOf(result), "fileNum", String.valueOf(files), "nAllCurrentFileLen",
				String.valueOf(bytes), "sxtId", sxtid, "serverIp", HOST, "serverPort", String.valueOf(streamPort()),
				"sockIdNum", sock, "processId", process };
	}

	private void voiceRequest(Socket s, int cid, String nodeId, String sideText) {
		int side;
		try {
			side = Integer.parseInt(sideText);
		} catch (NumberFormatException e) {
			return;
		}
		Camera c = camera(nodeId);
		boolean busy = inVoice(nodeId, side);
		boolean supported = c != null && c.voice;
		boolean accepted = supported && !busy && c.online;
		// the client reads busy from param 1: side 1 busy when 0, side 2 busy when 1
		String busyFlag = side == 1 ? (busy ? "0" : "1") : (busy ? "1" : "0");
		send(s, command(cid, 403, "COMMAND_RESPONSE", "nodeId", nodeId, "busy", busyFlag, "support", supported ? "1" : "0",
				"accept", accepted ? "1" : "0", "cmdType", String.valueOf(side)));
		if (accepted) {
			String process = String.valueOf(counter.incrementAndGet());
			voice.put(nodeId + "/" + side, process);
			send(s, command(cid, 404, "COMMAND_RESPONSE", "serverIp", HOST, "serverPort", String.valueOf(streamPort()),
					"cmdType", String.valueOf(side), "processId", process));
		}
	}

	/** One message in the client's framing; kv = key, value, key, value... */
	static String command(int id, int name, String type, String... kv) {
		StringBuilder b = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><command><id>")
				.append(id).append("</id><name>").append(name).append("</name><type>").append(type).append("</type><params>");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			b.append("<param><key>").append(escape(kv[i])).append("</key><value>").append(escape(kv[i + 1]))
					.append("</value></param>");
		}
		return b.append("</params></command>").toString();
	}

	private void send(Socket s, String xml) {
		try {
			synchronized (s) {
				OutputStream out = s.getOutputStream();
				out.write(xml.getBytes("GB2312"));
				out.flush();
			}
		} catch (IOException e) {
			close(s);
		}
	}

	private static String escape(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unescape(String v) {
		return v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
