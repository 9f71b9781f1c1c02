/*
 * Stand-in for the store's report server (the shop's back-office POS server the app asks for its
 * TMB* reports at the user's hostname/port), which is outside the app and can't be had here. It
 * speaks the wire format of the app's socket.SocketClient: one request per TCP connection, one
 * JSON line in ({method, request, params:[{key, type, value}]}), one line out ({type, content})
 * where content is JSON text {"data": [rows]}. It computes each report from the store's data
 * (data/report.json, key "report": tenants by the tenantId the app sends, each with its shops,
 * categories, payment methods, products with their stock per shop, sales tickets, purchases and
 * other stock movements), applying the date (D1/D2, yyyyMMdd), shop, category, status and
 * report-type filters and paging by 20 rows (PageNumber). Loopback only; port 0 takes a free one.
 * Start it with `main [port] [data file]`; it prints its port.
 */
package standin.report;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class ReportServer {
	public static final int PAGE = 20;
	private static final String[] WEEKDAYS = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };

	private final ServerSocket server;
	private final JsonObject data;
	/** When set, each connection is closed after the request line, without a reply. */
	public volatile boolean dropping;
	/** The requests received, in order (for tests). */
	public final List<JsonObject> requests = Collections.synchronizedList(new ArrayList<JsonObject>());

	/** data holds the key "report" (the shop stand-in's merged data, or report.json itself). */
	public ReportServer(int port, JsonObject data) throws IOException {
		this.data = data;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port() {
		return server.getLocalPort();
	}

	public void start() {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> serve(s), "report-connection");
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "report-server");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(10000);
			String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
			if (line == null || dropping) {
				return;
			}
			OutputStream out = s.getOutputStream();
			out.write((answer(line) + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
		}
	}

	static class Failure extends RuntimeException {
		Failure(String message) {
			super(message);
		}
	}

	/** The reply line for one request line. */
	public String answer(String line) {
		JsonObject reply = new JsonObject();
		try {
			JsonObject req;
			try {
				req = JsonParser.parseString(line).getAsJsonObject();
			} catch (RuntimeException e) {
				throw new Failure("请求格式错误");
			}
			requests.add(req);
			if (!"classname".equals(text(req, "method"))) {
				throw new Failure("不支持的查询方式");
			}
			Map<String, String> p = new HashMap<String, String>();
			for (JsonElement e : req.getAsJsonArray("params")) {
				JsonObject o = e.getAsJsonObject();
				String key = text(o, "key"), type = text(o, "type"), value = text(o, "value");
				if (!"string".equals(type) && !("integer".equals(type) && value.matches("-?\\d*"))) {
					throw new Failure("参数错误: " + key);
				}
				p.put(key, value);
			}
			JsonObject reports = data.getAsJsonObject("report");
			String tenantId = p.getOrDefault("tenantId", "");
			if (!reports.has(tenantId)) {
				throw new Failure("商户不存在");
			}
			JsonObject t = reports.getAsJsonObject(tenantId);
			if (!t.getAsJsonArray("users").contains(new com.google.gson.JsonPrimitive(p.getOrDefault("username", "")))) {
				throw new Failure("无权查看该商户的报表");
			}
			JsonObject content = new JsonObject();
			content.add("data", page(new Report(t, p).run(text(req, "request")), p));
			reply.addProperty("type", "success");
			reply.addProperty("content", content.toString());
		} catch (Failure f) {
			reply.addProperty("type", "error");
			reply.addProperty("content", f.getMessage());
		}
		return reply.toString();
	}

	private static JsonArray page(List<JsonObject> rows, Map<String, String> p) {
		int from = 0, to = rows.size();
		String n = p.get("PageNumber");
		if (n != null && !n.isEmpty()) {
			int page = Integer.parseInt(n);
			if (page < 1) {
				throw new Failure("页码错误");
			}
			from = Math.min(rows.size(), (page - 1) * PAGE);
			to = Math.min(rows.size(), from + PAGE);
		}
		JsonArray out = new JsonArray();
		rows.subList(from, to).forEach(out::add);
		return out;
	}

	static String text(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static String money(double d) {
		return String.format(Locale.US, "%.2f", d);
	}

	/** One stock line: an item of a sale or purchase, or a movement; qty is signed for movements. */
	static class Line {
		JsonObject shop, product, doc;
		int qty, day;
		double price;
		String time, type;
	}

	/** Totals of one row of a report. */
	static class Agg {
		String name, unit = "";
		int qty;
		double money, cost, extra;
		final Set<String> tickets = new HashSet<String>();
		final Map<String, Double> pays = new HashMap<String, Double>();
		int inn, out, later, after;
	}

	/** One request's computation over one tenant's data. */
	static class Report {
		final JsonObject t;
		final Map<String, String> p;
		final Map<String, JsonObject> shops = new LinkedHashMap<String, JsonObject>();
		final Map<String, JsonObject> sorts = new LinkedHashMap<String, JsonObject>();
		final Map<String, JsonObject> products = new LinkedHashMap<String, JsonObject>();

		Report(JsonObject t, Map<String, String> p) {
			this.t = t;
			this.p = p;
			index("shops", shops);
			index("sorts", sorts);
			index("products", products);
		}

		private void index(String key, Map<String, JsonObject> into) {
			for (JsonElement e : t.getAsJsonArray(key)) {
				into.put(text(e.getAsJsonObject(), "id"), e.getAsJsonObject());
			}
		}

		List<JsonObject> run(String request) {
			switch (request) {
			case "TMBShopInfo":
				return idNames(shops.values());
			case "TMBGoodSort":
				return idNames(sorts.values());
			case "TMBPayment":
				List<JsonObject> pays = new ArrayList<JsonObject>();
				t.getAsJsonArray("payments").forEach(e -> pays.add(e.getAsJsonObject()));
				return idNames(pays);
			case "TMBStorageReport":
				return storage();
			case "TMBSaleReport":
				return sales();
			case "TMBStockReport":
				return purchases();
			case "TMBRecvReport":
				return receipts();
			case "TMBJxcReport":
				return jxc();
			case "TMBJxcListReport":
				return jxcList();
			case "TMBAnlyReport":
				return analysis();
			default:
				throw new Failure("未知请求: " + request);
			}
		}

		private static List<JsonObject> idNames(Iterable<JsonObject> items) {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject o : items) {
				JsonObject r = new JsonObject();
				r.addProperty("id", text(o, "id"));
				r.addProperty("name", text(o, "name"));
				rows.add(r);
			}
			return rows;
		}

		private String param(String key) {
			return p.getOrDefault(key, "");
		}

		private int reportType(int max) {
			String r = param("REPORT_TYPE");
			if (!r.matches("[1-9]") || Integer.parseInt(r) > max) {
				throw new Failure("报表类型错误");
			}
			return Integer.parseInt(r);
		}

		private int date(String key, int empty) {
			String d = param(key);
			if (d.isEmpty()) {
				return empty;
			}
			if (!d.matches("\\d{8}")) {
				throw new Failure("日期错误: " + key);
			}
			return Integer.parseInt(d);
		}

		private boolean shopOk(JsonObject shop) {
			return param("SHOP_ID").isEmpty() || param("SHOP_ID").equals(text(shop, "id"));
		}

		private boolean sortOk(JsonObject product) {
			return param("SORT_ID").isEmpty() || param("SORT_ID").equals(text(product, "sort"));
		}

		private boolean inDates(int day) {
			return day >= date("D1", 0) && day <= date("D2", 99999999);
		}

		private static int day(String time) {
			return Integer.parseInt(time.substring(0, 10).replace("-", ""));
		}

		/** The items of the documents under key, as lines, with qty signed by sign. */
		private List<Line> lines(String key, int sign, String type) {
			List<Line> out = new ArrayList<Line>();
			for (JsonElement e : t.getAsJsonArray(key)) {
				JsonObject doc = e.getAsJsonObject();
				for (JsonElement i : doc.getAsJsonArray("items")) {
					JsonArray item = i.getAsJsonArray();
					Line l = new Line();
					l.doc = doc;
					l.shop = shops.get(text(doc, "shop"));
					l.product = products.get(item.get(0).getAsString());
					l.qty = sign * item.get(1).getAsInt();
					l.price = item.get(2).getAsDouble();
					l.time = text(doc, "time");
					l.day = day(l.time);
					l.type = type;
					out.add(l);
				}
			}
			return out;
		}

		/** Every stock movement: purchases in, sales out, and the other movements, by time. */
		private List<Line> movements() {
			List<Line> all = lines("purchases", 1, "进货");
			all.addAll(lines("sales", -1, "销售"));
			for (JsonElement e : t.getAsJsonArray("moves")) {
				JsonObject m = e.getAsJsonObject();
				Line l = new Line();
				l.doc = m;
				l.shop = shops.get(text(m, "shop"));
				l.product = products.get(text(m, "product"));
				l.qty = m.get("qty").getAsInt();
				l.time = text(m, "time");
				l.day = day(l.time);
				l.type = text(m, "type");
				all.add(l);
			}
			all.sort(Comparator.comparing((Line l) -> l.time));
			return all;
		}

		/** Rows keyed in the order of the seed (goods, categories, shops), then by first use. */
		private Map<String, Agg> groups(Map<String, JsonObject> seed) {
			Map<String, Agg> g = new LinkedHashMap<String, Agg>();
			if (seed != null) {
				seed.values().forEach(o -> g.put(text(o, "id"), null));
			}
			return g;
		}

		private Agg agg(Map<String, Agg> g, String key, String name, String unit) {
			Agg a = g.get(key);
			if (a == null) {
				a = new Agg();
				a.name = name;
				a.unit = unit;
				g.put(key, a);
			}
			return a;
		}

		/** The group of a line for the goods / category / shop / area / other dimensions. */
		private Agg group(Map<String, Agg> g, String dim, JsonObject product, JsonObject shop, String other) {
			switch (dim) {
			case "goods":
				return agg(g, text(product, "id"), text(product, "name"), text(product, "unit"));
			case "sort":
				JsonObject sort = sorts.get(text(product, "sort"));
				return agg(g, text(sort, "id"), text(sort, "name"), "");
			case "shop":
				return agg(g, text(shop, "id"), text(shop, "name"), "");
			case "area":
				return agg(g, text(shop, "area"), text(shop, "area"), "");
			default:
				return agg(g, other, other, "");
			}
		}

		private Map<String, Agg> seedFor(String dim) {
			return groups("goods".equals(dim) ? products : "sort".equals(dim) ? sorts : "shop".equals(dim) ? shops : null);
		}

		private static List<Agg> used(Map<String, Agg> g) {
			List<Agg> out = new ArrayList<Agg>();
			g.values().stream().filter(a -> a != null).forEach(out::add);
			return out;
		}

		private List<JsonObject> storage() {
			String dim = new String[] { "goods", "sort", "shop" }[reportType(3) - 1];
			String status = param("STATUS");
			if (!status.matches("[1-5]?")) {
				throw new Failure("库存状态错误");
			}
			Map<String, Agg> g = seedFor(dim);
			for (JsonObject product : products.values()) {
				for (Map.Entry<String, JsonElement> e : product.getAsJsonObject("stock").entrySet()) {
					JsonObject shop = shops.get(e.getKey());
					int qty = e.getValue().getAsInt();
					if (!shopOk(shop) || !sortOk(product) || !statusOk(status, qty, product)) {
						continue;
					}
					Agg a = group(g, dim, product, shop, "");
					a.qty += qty;
					a.cost += qty * product.get("cost").getAsDouble();
					a.money += qty * product.get("price").getAsDouble();
					a.extra = product.get("cost").getAsDouble();
				}
			}
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (Agg a : used(g)) {
				JsonObject r = new JsonObject();
				r.addProperty("amt", String.valueOf(a.qty));
				r.addProperty("name", a.name);
				r.addProperty("cost", money(a.cost));
				r.addProperty("price", money(dim.equals("goods") ? a.extra : a.qty == 0 ? 0 : a.cost / a.qty));
				r.addProperty("sale", money(a.money));
				r.addProperty("unitName", a.unit);
				rows.add(r);
			}
			return rows;
		}

		private static boolean statusOk(String status, int qty, JsonObject product) {
			int min = product.get("min").getAsInt(), max = product.get("max").getAsInt();
			switch (status) {
			case "1":
				return qty >= min && qty <= max;
			case "2":
				return qty == 0;
			case "3":
				return qty < 0;
			case "4":
				return qty > 0 && qty < min;
			case "5":
				return qty > max;
			default:
				return true;
			}
		}

		/** Sums the item lines of key (sales or purchases) by the dimension picked. */
		private List<Agg> items(String key, String[] dims, String otherField) {
			String dim = dims[reportType(dims.length) - 1];
			Map<String, Agg> g = seedFor(dim);
			for (Line l : lines(key, 1, "")) {
				if (!inDates(l.day) || !shopOk(l.shop) || !sortOk(l.product)) {
					continue;
				}
				String other = text(l.doc, otherField);
				Agg a = group(g, dim, l.product, l.shop, other.isEmpty() ? "散客" : other);
				a.qty += l.qty;
				a.money += l.qty * l.price;
				a.cost += l.qty * l.product.get("cost").getAsDouble();
			}
			return used(g);
		}

		private List<JsonObject> sales() {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (Agg a : items("sales", new String[] { "goods", "sort", "member", "shop", "area" }, "member")) {
				JsonObject r = itemRow(a);
				double profit = a.money - a.cost;
				r.addProperty("profit", money(profit));
				r.addProperty("profitRate", money(a.money == 0 ? 0 : profit * 100 / a.money) + "%");
				rows.add(r);
			}
			return rows;
		}

		private List<JsonObject> purchases() {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (Agg a : items("purchases", new String[] { "goods", "sort", "supplier", "shop", "area" }, "supplier")) {
				rows.add(itemRow(a));
			}
			return rows;
		}

		private static JsonObject itemRow(Agg a) {
			JsonObject r = new JsonObject();
			r.addProperty("amount", String.valueOf(a.qty));
			r.addProperty("name", a.name);
			r.addProperty("unitName", a.unit);
			r.addProperty("price", money(a.qty == 0 ? 0 : a.money / a.qty));
			r.addProperty("money", money(a.money));
			return r;
		}

		/** Takings by cashier or shop, one column per payment method (the first is cash). */
		private List<JsonObject> receipts() {
			String dim = new String[] { "cashier", "shop" }[reportType(2) - 1];
			Map<String, Agg> g = seedFor(dim);
			for (JsonElement e : t.getAsJsonArray("sales")) {
				JsonObject sale = e.getAsJsonObject();
				JsonObject shop = shops.get(text(sale, "shop"));
				if (!inDates(day(text(sale, "time"))) || !shopOk(shop)) {
					continue;
				}
				Agg a = group(g, dim, null, shop, text(sale, "cashier"));
				for (Map.Entry<String, JsonElement> pay : sale.getAsJsonObject("pays").entrySet()) {
					a.pays.merge(pay.getKey(), pay.getValue().getAsDouble(), Double::sum);
					a.money += pay.getValue().getAsDouble();
				}
			}
			List<JsonObject> rows = new ArrayList<JsonObject>();
			JsonArray payments = t.getAsJsonArray("payments");
			for (Agg a : used(g)) {
				JsonObject r = new JsonObject();
				r.addProperty("name", a.name);
				r.addProperty("total", money(a.money));
				for (int i = 0; i < payments.size(); i++) {
					String id = text(payments.get(i).getAsJsonObject(), "id");
					r.addProperty(i == 0 ? "cash" : "PAY_" + id, money(a.pays.getOrDefault(id, 0.0)));
				}
				rows.add(r);
			}
			return rows;
		}

		/** Opening stock, in, out and closing stock over D1..D2, by goods or shop. */
		private List<JsonObject> jxc() {
			String dim = new String[] { "goods", "shop" }[reportType(2) - 1];
			int d1 = date("D1", 0), d2 = date("D2", 99999999);
			Map<String, Agg> g = seedFor(dim);
			for (JsonObject product : products.values()) {
				for (Map.Entry<String, JsonElement> e : product.getAsJsonObject("stock").entrySet()) {
					JsonObject shop = shops.get(e.getKey());
					if (shopOk(shop) && sortOk(product)) {
						group(g, dim, product, shop, "").qty += e.getValue().getAsInt();
					}
				}
			}
			for (Line l : movements()) {
				Agg a = g.get("goods".equals(dim) ? text(l.product, "id") : text(l.shop, "id"));
				if (a == null || !shopOk(l.shop) || !sortOk(l.product)) {
					continue;
				}
				if (l.day > d2) {
					a.later += l.qty;
				} else if (l.day >= d1) {
					if (l.qty > 0) {
						a.inn += l.qty;
					} else {
						a.out -= l.qty;
					}
				}
			}
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (Map.Entry<String, Agg> e : g.entrySet()) {
				Agg a = e.getValue();
				if (a == null) {
					continue;
				}
				int bal = a.qty - a.later;
				JsonObject r = new JsonObject();
				r.addProperty("id", "goods".equals(dim) ? e.getKey() : "");
				r.addProperty("name", a.name);
				r.addProperty("unitName", a.unit);
				r.addProperty("org", String.valueOf(bal - a.inn + a.out));
				r.addProperty("inn", String.valueOf(a.inn));
				r.addProperty("out", String.valueOf(a.out));
				r.addProperty("bal", String.valueOf(bal));
				rows.add(r);
			}
			return rows;
		}

		/** The movements of one product (GODS_ID) over D1..D2; bal is each one's net change. */
		private List<JsonObject> jxcList() {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			String goods = param("GODS_ID");
			for (Line l : movements()) {
				if (!inDates(l.day) || !shopOk(l.shop) || !goods.isEmpty() && !goods.equals(text(l.product, "id"))) {
					continue;
				}
				JsonObject r = new JsonObject();
				r.addProperty("inn", String.valueOf(Math.max(l.qty, 0)));
				r.addProperty("out", String.valueOf(Math.max(-l.qty, 0)));
				r.addProperty("bal", String.valueOf(l.qty));
				r.addProperty("type", l.type);
				r.addProperty("time", l.time);
				r.addProperty("unitName", text(l.product, "unit"));
				rows.add(r);
			}
			return rows;
		}

		/** Customers (tickets), takings, spend per customer and units by hour, weekday or brand. */
		private List<JsonObject> analysis() {
			int type = reportType(3);
			String metric = param("DATA_TYPE");
			if (!metric.matches("[1-4]?")) {
				throw new Failure("图表类型错误");
			}
			Map<String, Agg> g = new LinkedHashMap<String, Agg>();
			if (type == 2) {
				for (String w : WEEKDAYS) {
					g.put(w, null);
				}
			}
			List<Line> lines = lines("sales", 1, "");
			if (type == 1) {
				lines.sort(Comparator.comparing((Line l) -> l.time.substring(11)));
			}
			for (Line l : lines) {
				if (!inDates(l.day) || !shopOk(l.shop)) {
					continue;
				}
				String key;
				if (type == 1) {
					int h = Integer.parseInt(l.time.substring(11, 13));
					key = String.format("%02d:00-%02d:00", h, h + 1);
				} else if (type == 2) {
					key = WEEKDAYS[LocalDate.parse(l.time.substring(0, 10)).getDayOfWeek().getValue() - 1];
				} else {
					key = text(l.product, "brand");
				}
				Agg a = agg(g, key, key, "");
				a.tickets.add(text(l.doc, "id"));
				a.qty += l.qty;
				a.money += l.qty * l.price;
			}
			List<Agg> used = used(g);
			Function<Agg, Double> value = a -> metric.equals("2") ? a.money
					: metric.equals("3") ? a.money / a.tickets.size() : metric.equals("4") ? a.qty : (double) a.tickets.size();
			if (type == 3) {
				used.sort(Comparator.comparing(value).reversed());
			}
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (Agg a : used) {
				JsonObject r = new JsonObject();
				r.addProperty("name", a.name);
				r.addProperty("kll", String.valueOf(a.tickets.size()));
				r.addProperty("mny", money(a.money));
				r.addProperty("price", money(a.money / a.tickets.size()));
				r.addProperty("amt", String.valueOf(a.qty));
				rows.add(r);
			}
			return rows;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		String file = args.length > 1 ? args[1] : "stubs/standin/data/report.json";
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
		ReportServer s = new ReportServer(port, data);
		s.start();
		System.out.println("report server on 127.0.0.1:" + s.port());
		Thread.currentThread().join();
	}
}
