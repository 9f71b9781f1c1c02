/*
 * Stand-in for the shop's web servers (the host, uic and wap paths the app calls), which are
 * outside the app and can't be had here. One small in-memory HTTP server (the JDK's
 * com.sun.net.httpserver) seeded from data files (stubs/standin/shop.json and the area files
 * beside it, data/*.json, whose top-level keys are merged in). Each path does its
 * work on that data and answers with the JSON shapes the app's parsers read; wap/ pages are plain
 * HTML. Start it with `main [port] [data file]` (port 0: any free one); it prints its base URL.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

public class ShopServer {
	/** Salt of the location sign, as the app computes it (BaseActivity/WelcomeActivity). */
	static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";

	/** A request as the routes see it: path, query and form parameters, the session's user. */
	public static class Request {
		public String method, path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public byte[] body;
		public String session;

		public String get(String key) {
			return params.get(key);
		}
	}

	public interface Route {
		String handle(Request request) throws Exception;
	}

	private final HttpServer server;
	public final JsonObject data;
	/** session id -> username */
	final Map<String, String> sessions = new HashMap<String, String>();
	/** session id -> last one-time login code */
	final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, Route> routes = new HashMap<String, Route>();
	/** How many requests each path got, for the start command and tests. */
	public final Map<String, Integer> hits = new LinkedHashMap<String, Integer>();
	/** Files posted to the upload paths (path -> bytes), served back as they are at that path. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** When set, every path answers HTTP 500 with an empty body (a failing server). */
	public volatile boolean failing;

	public ShopServer(int port, String dataFile) throws IOException {
		data = read(Paths.get(dataFile));
		Path more = Paths.get(dataFile).resolveSibling("data");
		if (Files.isDirectory(more)) {
			try (Stream<Path> files = Files.list(more)) {
				for (Path file : (Iterable<Path>) files.sorted()::iterator) {
					read(file).entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		StartRoutes.register(this);
		AccountRoutes.register(this);
		WebRoutes.register(this);
		MemberRoutes.register(this);
		MoneyRoutes.register(this);
		StoreRoutes.register(this);
		GoodsRoutes.register(this);
		OrderRoutes.register(this);
		PurchaseRoutes.register(this);
	}

	private static JsonObject read(Path file) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	public void route(String path, Route route) {
		routes.put(path, route);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void serve(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
		parse(exchange.getRequestURI().getRawQuery(), request.params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		request.body = body.toByteArray();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(body.toString("UTF-8"), request.params);
		}
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
					request.session = kv[1];
				}
			}
		}
		boolean newSession = request.session == null || !codes.containsKey(request.session) && !sessions.containsKey(request.session);
		if (newSession) {
			request.session = UUID.randomUUID().toString();
			codes.put(request.session, "");
		}
		synchronized (hits) {
			hits.merge(request.path, 1, Integer::sum);
		}
		Route route = routes.get(request.path);
		if (route == null && request.path.startsWith("wap/")) {
			route = routes.get("wap/");
		}
		int status = 200;
		String reply;
		byte[] file;
		synchronized (this) {
			file = files.get(request.path);
		}
		if (file != null && !failing) {
			exchange.getResponseHeaders().set("Content-Type", "image/" + (request.path.endsWith(".png") ? "png" : "jpeg"));
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
			exchange.close();
			return;
		}
		try {
			if (failing) {
				status = 500;
				reply = "";
			} else if (route == null) {
				status = 404;
				reply = "";
			} else {
				synchronized (this) {
					reply = route.handle(request);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = "";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		boolean html = reply.startsWith("<");
		exchange.getResponseHeaders().set("Content-Type", (html ? "text/html" : "application/json") + ";charset=UTF-8");
		if (newSession) {
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + request.session + "; Path=/");
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static void parse(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s; // the app sends some values unencoded
		}
	}

	/** The user of this session, or the one the request names. */
	public JsonObject user(Request request) {
		String name = sessions.get(request.session);
		if (name == null) {
			name = request.get("username");
		}
		return name == null ? null : users().has(name) ? users().getAsJsonObject(name) : null;
	}

	/** The user logged in on this session, or null. */
	public JsonObject loggedIn(Request request) {
		String name = sessions.get(request.session);
		return name == null ? null : users().getAsJsonObject(name);
	}

	public JsonObject users() {
		return data.getAsJsonObject("users");
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String status(String type, String content) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.addProperty("content", content);
		return o.toString();
	}

	public static String status(String type, JsonElement content) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.add("content", content);
		return o.toString();
	}

	public static String count(int n) {
		JsonObject c = new JsonObject();
		c.addProperty("count", n);
		return status("success", c);
	}

	public static int size(JsonObject user, String key) {
		JsonElement e = user.get(key);
		return e == null || !e.isJsonArray() ? 0 : ((JsonArray) e).size();
	}

	static final Gson GSON = new Gson();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		ShopServer s = new ShopServer(port, args.length > 1 ? args[1] : "stubs/standin/shop.json");
		s.start();
		System.out.println(s.baseUrl());
	}
}
