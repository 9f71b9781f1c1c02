/*
 * Stand-in for the JMessage IM server (outside the app, not served) and the cloud storage its
 * media go to. One loopback TCP port carries the IM connection (frames: 4-byte big-endian length +
 * UTF-8 JSON, see cn.jpush.android.im.ImTransport and ResponseParser) and one HTTP port the REST
 * paths (/users, /groups, /user/logout, /resource/upload_token, /media). State in memory: users
 * (all with the one shared IM password), sessions, conversations with their messages, groups and
 * members, media. Port 0 picks free ports; point jpush.im.host/port, jpush.im.rest and
 * qiniu/upyun.upload.url (base + "/media") at tcpPort() and baseUrl().
 */
package standin.im;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs both servers after start() is called: it starts the HTTP server and a daemon thread that
 * accepts IM sockets, then gives each connection its own daemon reader thread. Command 1 goes to
 * login(), which binds the connection to a user and issues a session key. Every other command goes
 * to handle(), and sends then push frames to the recipients' open connections. REST requests go
 * through serve() and route() and are authorized with that session key. The methods that change
 * shared state are synchronized on the server object, and stop() closes the socket, the live
 * connections and the HTTP server.
 */
public class ImServer {
	public static class User {
		public long uid;
		public String username, password;
		public final JsonObject profile = new JsonObject();
		public Integer sessionKey;
		Conn conn;
	}

	public static class Group {
		public long gid;
		public String name, desc, owner;
		public int level, flag;
		public final Set<String> members = new LinkedHashSet<String>();
	}

	/** A chat message: its conversation key ("single:a|b" or "group:gid") and who gets it. */
	public static class Msg {
		public long msgId, createTime;
		public String conversation, body;
		final Set<String> to = new LinkedHashSet<String>();
	}

	class Conn {
		final Socket socket;
		final DataOutputStream out;
		User user;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
		}

		synchronized void write(JsonObject frame) {
			try {
				byte[] b = frame.toString().getBytes(StandardCharsets.UTF_8);
				out.writeInt(b.length);
				out.write(b);
				out.flush();
			} catch (IOException e) {
				close(this);
			}
		}
	}

	// ids unique across server runs, as a real server's are (the client keeps the ones it saw)
	private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis() % 1000000000L * 1000);

	/**
	 * All accounts, groups, messages and media live only in these in-memory maps and are lost when
	 * the process ends, unlike a hosted IM service, which keeps them.
	 */
	public final Map<String, User> users = new ConcurrentHashMap<String, User>();
	public final Map<Long, Group> groups = new ConcurrentHashMap<Long, Group>();
	public final Map<String, byte[]> media = new ConcurrentHashMap<String, byte[]>();
	/** conversation key -> its messages, oldest first */
	public final Map<String, List<Msg>> conversations = new LinkedHashMap<String, List<Msg>>();
	/** upload token -> the media key it allows */
	private final Map<String, String> uploadTokens = new ConcurrentHashMap<String, String>();
	private final String secret = Long.toHexString(new Random().nextLong());
	/** When set, IM requests get no answer (a server that hangs). */
	public volatile boolean silent;

	private final ServerSocket tcp;
	private final HttpServer http;

	/** Users with the shared IM password; each username is also its nickname until changed. */
	public ImServer(String password, String... usernames) throws IOException {
		for (String name : usernames) {
			User u = new User();
			u.uid = ids.incrementAndGet();
			u.username = name;
			u.password = password;
			u.profile.addProperty("uid", u.uid);
			u.profile.addProperty("username", name);
			u.profile.addProperty("nickname", "");
			u.profile.addProperty("avatar", "");
			users.put(name, u);
		}
		tcp = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::serve);
	}

	public void start() {
		http.start();
		Thread accept = new Thread(() -> {
			while (!tcp.isClosed()) {
				try {
					Conn c = new Conn(tcp.accept());
					Thread t = new Thread(() -> read(c), "im-conn");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "im-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() {
		try {
			tcp.close();
		} catch (IOException e) {
			// already closed
		}
		for (User u : users.values()) {
			if (u.conn != null) {
				close(u.conn);
			}
		}
		http.stop(0);
	}

	public int tcpPort() {
		return tcp.getLocalPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public User user(String name) {
		return users.get(name);
	}

	// ---------------------------------------------------------------- IM connection

	private void read(Conn c) {
		try {
			DataInputStream in = new DataInputStream(c.socket.getInputStream());
			while (true) {
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				JsonObject frame = JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject();
				if (silent) {
					continue;
				}
				int cmd = frame.get("cmd").getAsInt();
				JsonObject reply = cmd == 1 ? login(c, frame.getAsJsonObject("body")) : handle(c.user, cmd, frame.getAsJsonObject("body"));
				reply.addProperty("rid", frame.get("rid").getAsLong());
				c.write(reply);
				if (cmd == 2 && c.user != null) {
					sync(c.user);
				}
			}
		} catch (IOException | RuntimeException e) {
			close(c);
		}
	}

	private synchronized void close(Conn c) {
		try {
			c.socket.close();
		} catch (IOException e) {
			// already closed
		}
		if (c.user != null && c.user.conn == c) {
			c.user.conn = null;
		}
	}

	private synchronized JsonObject login(Conn c, JsonObject body) {
		User u = users.get(str(body, "username"));
		if (u == null) {
			return reply(1, 0, 801003, "user not exist", null);
		}
		if (!u.password.equals(str(body, "password"))) {
			return reply(1, 0, 801004, "invalid password", null);
		}
		if (u.conn != null && u.conn != c) {
			close(u.conn);
		}
		u.conn = c;
		c.user = u;
		u.sessionKey = new Random().nextInt(Integer.MAX_VALUE);
		JsonObject r = reply(1, u.uid, 0, "ok", null);
		r.addProperty("session_key", u.sessionKey);
		r.addProperty("server_time", System.currentTimeMillis());
		return r;
	}

	/** Runs one IM command as this user (as its connection would) and gives the reply frame. */
	public synchronized JsonObject handle(User me, int cmd, JsonObject body) {
		if (me == null) {
			return reply(cmd, 0, 800012, "not logged in", null);
		}
		switch (cmd) {
		case 2:
			return reply(2, me.uid, 0, "ok", null);
		case 3:
		case 4:
			return send(me, cmd, str(body, "content"));
		case 8: {
			Group g = new Group();
			g.gid = ids.incrementAndGet();
			g.name = str(body, "name");
			g.desc = str(body, "desc");
			g.level = body.get("level").getAsInt();
			g.flag = body.get("flag").getAsInt();
			g.owner = me.username;
			g.members.add(me.username);
			groups.put(g.gid, g);
			JsonObject e = new JsonObject();
			e.addProperty("groupId", g.gid);
			return reply(8, me.uid, 0, "ok", e);
		}
		default:
			break;
		}
		Group g = groups.get(body.get("gid").getAsLong());
		if (g == null) {
			return reply(cmd, me.uid, 810002, "group not exist", null);
		}
		if (!g.members.contains(me.username) || (cmd == 11 && !g.owner.equals(me.username))) {
			return reply(cmd, me.uid, 810005, "no permission", null);
		}
		List<String> names = new ArrayList<String>();
		if (body.has("usernames")) {
			for (JsonElement e : body.getAsJsonArray("usernames")) {
				if (!users.containsKey(e.getAsString())) {
					return reply(cmd, me.uid, 810007, "user not exist: " + e.getAsString(), null);
				}
				names.add(e.getAsString());
			}
		}
		if (cmd == 9) { // leave; the group goes when its owner leaves
			g.members.remove(me.username);
			event(g, 9, me, List.of(me.username), g.members);
			if (g.owner.equals(me.username)) {
				groups.remove(g.gid);
			}
		} else if (cmd == 10) {
			names.removeAll(g.members);
			g.members.addAll(names);
			event(g, 10, me, names, g.members);
		} else if (cmd == 11) {
			names.retainAll(g.members);
			Set<String> told = new LinkedHashSet<String>(g.members);
			g.members.removeAll(names);
			event(g, 11, me, names, told);
		} else if (cmd == 12) {
			g.name = str(body, "name");
			g.desc = str(body, "desc");
		} else {
			return reply(cmd, me.uid, 800001, "unknown command", null);
		}
		return reply(cmd, me.uid, 0, "ok", null);
	}

	/** A chat message from me: stored in its conversation and pushed (14) to its receivers. */
	private JsonObject send(User me, int cmd, String content) {
		JsonObject m = JsonParser.parseString(content).getAsJsonObject();
		String target = str(m, "target_id");
		// the reply carries the message back, failed or not
		JsonObject entity = new JsonObject();
		JsonObject c = new JsonObject();
		c.addProperty("body", content);
		entity.add("content", c);
		if (!me.username.equals(str(m, "from_id"))) {
			return reply(cmd, me.uid, 803001, "sender mismatch", entity);
		}
		Msg msg = new Msg();
		if (cmd == 3) {
			if (!users.containsKey(target)) {
				return reply(cmd, me.uid, 803008, "target user not exist", entity);
			}
			msg.conversation = "single:" + (me.username.compareTo(target) < 0 ? me.username + "|" + target : target + "|" + me.username);
			msg.to.add(target);
		} else {
			Group g = groups.get(Long.parseLong(target));
			if (g == null || !g.members.contains(me.username)) {
				return reply(cmd, me.uid, 810005, "not a member of the group", entity);
			}
			msg.conversation = "group:" + g.gid;
			msg.to.addAll(g.members);
			msg.to.remove(me.username);
		}
		msg.msgId = ids.incrementAndGet();
		msg.createTime = System.currentTimeMillis() / 1000;
		m.addProperty("create_time", msg.createTime);
		msg.body = m.toString();
		conversations.computeIfAbsent(msg.conversation, k -> new ArrayList<Msg>()).add(msg);
		for (String name : msg.to) {
			User u = users.get(name);
			if (u.conn != null && u.sessionKey != null) {
				u.conn.write(push(14, u.uid, chatMsgs(List.of(msg))));
			}
		}
		c.addProperty("body", msg.body);
		return reply(cmd, me.uid, 0, "ok", entity);
	}

	/** After the state report of a login: every message sent to the user so far (roaming). */
	private synchronized void sync(User u) {
		List<Msg> mine = new ArrayList<Msg>();
		for (List<Msg> list : conversations.values()) {
			for (Msg m : list) {
				if (m.to.contains(u.username)) {
					mine.add(m);
				}
			}
		}
		if (!mine.isEmpty() && u.conn != null) {
			u.conn.write(push(14, u.uid, chatMsgs(mine)));
		}
	}

	private static JsonObject chatMsgs(List<Msg> msgs) {
		JsonArray list = new JsonArray();
		for (Msg m : msgs) {
			JsonObject o = new JsonObject();
			o.addProperty("msgId", m.msgId);
			o.addProperty("createTime", m.createTime);
			JsonObject c = new JsonObject();
			c.addProperty("body", m.body);
			o.add("content", c);
			list.add(o);
		}
		JsonObject e = new JsonObject();
		e.add("chatMsgs", list);
		return e;
	}

	/** Group event (13) to the online users named, but not to the one who caused it. */
	private void event(Group g, int type, User from, List<String> names, Set<String> to) {
		JsonObject e = new JsonObject();
		e.addProperty("eventId", ids.incrementAndGet());
		e.addProperty("eventType", type);
		e.addProperty("fromUid", from.uid);
		e.addProperty("groupId", g.gid);
		JsonArray uids = new JsonArray();
		for (String n : names) {
			uids.add(users.get(n).uid);
		}
		e.add("memberUids", uids);
		for (String n : to) {
			User u = users.get(n);
			if (u != from && u.conn != null && u.sessionKey != null) {
				u.conn.write(push(13, u.uid, e));
			}
		}
	}

	private static JsonObject push(int cmd, long uid, JsonObject entity) {
		JsonObject p = reply(cmd, uid, 0, "ok", entity);
		p.addProperty("rid", 0);
		return p;
	}

	private static JsonObject reply(int cmd, long uid, int code, String message, JsonObject entity) {
		JsonObject r = new JsonObject();
		r.addProperty("code", 0);
		r.addProperty("cmd", cmd);
		r.addProperty("uid", uid);
		JsonObject resp = new JsonObject();
		resp.addProperty("code", code);
		resp.addProperty("message", message);
		r.add("response", resp);
		if (entity != null) {
			r.add("entity", entity);
		}
		return r;
	}

	// ---------------------------------------------------------------- REST

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(body);
			Object r = route(method, path, query, body.toByteArray(), ex);
			if (r instanceof Integer) {
				status = (Integer) r;
				out = ("{\"error\":{\"code\":" + (898000 + status) + ",\"message\":\"" + (status == 401 ? "unauthorized" : "not found")
						+ "\"}}").getBytes(StandardCharsets.UTF_8);
			} else {
				out = r instanceof byte[] ? (byte[]) r : r.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			status = 400;
			out = ("{\"error\":{\"code\":898400,\"message\":\"" + e + "\"}}").getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** The answer: JSON, bytes, or an HTTP error status. */
	private synchronized Object route(String method, String path, String query, byte[] body, HttpExchange ex) {
		if (path.startsWith("/media/")) {
			String key = path.substring("/media/".length());
			if (method.equals("GET")) {
				byte[] b = media.get(key);
				return b == null ? (Object) 404 : b;
			}
			return upload(key, body, ex);
		}
		User me = authorized(ex.getRequestHeaders().getFirst("Authorization"));
		if (me == null) {
			return 401;
		}
		String[] p = path.substring(1).split("/");
		if (p[0].equals("users")) {
			User u = p.length > 1 ? byUid(Long.parseLong(p[1])) : users.get(query == null ? "" : java.net.URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8));
			if (u == null) {
				return 404;
			}
			if (method.equals("PUT")) {
				if (u != me) {
					return 401;
				}
				JsonObject change = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
				change.entrySet().forEach(e -> u.profile.add(e.getKey(), e.getValue()));
			}
			return u.profile;
		} else if (p[0].equals("groups") && p.length > 1) {
			Group g = groups.get(Long.parseLong(p[1]));
			if (g == null) {
				return 404;
			}
			if (p.length > 2) {
				JsonArray members = new JsonArray();
				g.members.forEach(n -> members.add(users.get(n).profile));
				return members;
			}
			JsonObject o = new JsonObject();
			o.addProperty("gid", g.gid);
			o.addProperty("name", g.name);
			o.addProperty("desc", g.desc);
			o.addProperty("level", g.level);
			o.addProperty("flag", g.flag);
			o.addProperty("owner", g.owner);
			return o;
		} else if (path.startsWith("/user/logout/") && byUid(Long.parseLong(p[2])) == me) {
			me.sessionKey = null;
			if (me.conn != null) {
				close(me.conn);
			}
			return "{}";
		} else if (path.equals("/resource/upload_token")) {
			JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			String provider = "upyun";
			String key = provider + "/" + str(req, "content_type") + "/" + str(req, "resource_id");
			String token = Long.toHexString(new Random().nextLong());
			uploadTokens.put(token, key + "|" + str(req, "md5") + "|" + str(req, "fsize"));
			String policy = Base64.getEncoder().encodeToString(("{\"save-key\":\"/" + key + "\",\"token\":\"" + token + "\"}")
					.getBytes(StandardCharsets.UTF_8));
			JsonObject o = new JsonObject();
			o.addProperty("provider", provider);
			o.addProperty("token", token);
			o.addProperty("policy", policy);
			o.addProperty("signature", md5(policy + "&" + secret));
			return o;
		}
		return 404;
	}

	/** PUT of a file with the token (qiniu) or the signed policy (upyun) its key was granted for. */
	private Object upload(String key, byte[] data, HttpExchange ex) {
		String token = ex.getRequestHeaders().getFirst("Authorization");
		String policy = ex.getRequestHeaders().getFirst("X-Upyun-Policy");
		if (policy != null) {
			if (!md5(policy + "&" + secret).equals(ex.getRequestHeaders().getFirst("X-Upyun-Signature"))) {
				return 401;
			}
			token = JsonParser.parseString(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).getAsJsonObject()
					.get("token").getAsString();
		} else if (token != null && token.startsWith("UpToken ")) {
			token = token.substring("UpToken ".length());
		}
		String grant = token == null ? null : uploadTokens.get(token);
		if (grant == null) {
			return 401;
		}
		String[] g = grant.split("\\|");
		// the key's provider part may differ (a cached qiniu token), the resource must not
		if (!key.substring(key.indexOf('/')).equals(g[0].substring(g[0].indexOf('/'))) || !g[1].equals(hex(data))
				|| Long.parseLong(g[2]) != data.length) {
			return 401;
		}
		uploadTokens.remove(token);
		media.put(key, data);
		return "{\"key\":\"" + key + "\"}";
	}

	private User authorized(String auth) {
		if (auth == null || auth.indexOf(':') < 0) {
			return null;
		}
		User u = byUid(Long.parseLong(auth.substring(0, auth.indexOf(':'))));
		return u != null && u.sessionKey != null && auth.equals(u.uid + ":" + md5(u.uid + ":" + u.sessionKey)) ? u : null;
	}

	private User byUid(long uid) {
		for (User u : users.values()) {
			if (u.uid == uid) {
				return u;
			}
		}
		return null;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static String md5(String text) {
		return hex(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
