/*
 * Stand-in shop server: the paths of orders, the seller's side of the trades of the
 * logged-in user's store (data/orders.json "trades", each with its "tenant"). Each order keeps
 * orderStatus (unconfirmed/confirmed/completed/cancelled), paymentStatus (unpaid/paid/refundApply/
 * refunded), shippingStatus (unshipped/shipped/returned) and expire; its final status
 * (waitPay, waitShipping, shipped, waitReturn...) follows from them.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class OrderRoutes {
	/** How long a lock holds after the detail screen last renewed it. */
	static final long LOCK_MS = 20000;

	static void register(final ShopServer s) {
		s.route("ajax/member/trade/count.jhtml", r -> {
			List<JsonObject> mine = mine(s, r);
			if (mine == null) {
				return ShopServer.status("error", "请先登录");
			}
			JsonObject c = new JsonObject();
			c.addProperty("waitShipping", filter(mine, tab(1), null).size());
			c.addProperty("waitPayment", filter(mine, tab(2), null).size());
			c.addProperty("Shipped", filter(mine, tab(3), null).size());
			c.addProperty("waitReturn", filter(mine, tab(4), null).size());
			return c.toString();
		});
		s.route("ajax/member/trade/list.jhtml", r -> {
			List<JsonObject> mine = mine(s, r);
			if (mine == null) {
				return ShopServer.status("error", "请先登录");
			}
			List<JsonObject> found = filter(mine, r, r.get("keyword"));
			found.sort(Comparator.comparingLong((JsonObject o) -> o.get("createDate").getAsLong()).reversed());
			int size = Math.max(1, num(r.get("pageSize"), 20));
			int from = (Math.max(1, num(r.get("pageNumber"), 1)) - 1) * size;
			JsonArray page = new JsonArray();
			for (int i = from; i < Math.min(found.size(), from + size); i++) {
				page.add(row(s, found.get(i)));
			}
			return page.toString();
		});
		s.route("ajax/member/trade/view.jhtml", r -> {
			JsonObject o = find(s, r, "id", r.get("id"));
			return o == null ? ShopServer.status("error", "订单不存在") : detail(o).toString();
		});
		s.route("ajax/member/trade/lock.jhtml", r -> {
			JsonObject o = find(s, r, "sn", r.get("sn"));
			if (o == null) {
				return ShopServer.status("error", "订单不存在");
			}
			if (lockedByOther(o, r, s)) {
				return ShopServer.status("error", "订单已被锁定");
			}
			o.addProperty("lockedBy", s.loggedIn(r).get("username").getAsString());
			o.addProperty("lockExpire", System.currentTimeMillis() + LOCK_MS);
			return ShopServer.status("success", "");
		});
		action(s, "shipping", "waitShipping", o -> {
			o.addProperty("shippingStatus", "shipped");
			o.addProperty("shippingDate", System.currentTimeMillis());
		});
		action(s, "close", "waitPay", o -> o.addProperty("orderStatus", "cancelled"));
		action(s, "returns", "waitShipping waitReturn", o -> {
			o.addProperty("orderStatus", "cancelled");
			o.addProperty("paymentStatus", "refunded");
			if ("shipped".equals(str(o, "shippingStatus"))) {
				o.addProperty("shippingStatus", "returned");
			}
		});
		action(s, "rejected", "waitReturn", o -> o.addProperty("paymentStatus", "paid"));
		s.route("ajax/member/trade/update_price.jhtml", r -> {
			JsonObject o = find(s, r, "id", r.get("tradeId"));
			if (o == null) {
				return ShopServer.status("error", "订单不存在");
			}
			if (!"waitPay".equals(status(o)[0])) {
				return ShopServer.status("error", "订单已付款，不能修改价格");
			}
			if (lockedByOther(o, r, s)) {
				return ShopServer.status("error", "订单已被锁定");
			}
			double amount, freight;
			try {
				amount = Double.parseDouble(r.get("amount"));
				freight = Double.parseDouble(r.get("freight"));
			} catch (Exception e) {
				return ShopServer.status("error", "金额格式错误");
			}
			if (amount < 0 || freight < 0) {
				return ShopServer.status("error", "金额不能为负");
			}
			o.addProperty("price", amount);
			o.addProperty("freight", freight);
			return ShopServer.status("success", "修改成功");
		});
	}

	interface Change {
		void apply(JsonObject order);
	}

	/** A seller action on tradeId, allowed only from the given final statuses. */
	private static void action(final ShopServer s, String name, final String from, final Change change) {
		s.route("ajax/member/trade/" + name + ".jhtml", r -> {
			JsonObject o = find(s, r, "id", r.get("tradeId"));
			if (o == null) {
				return ShopServer.status("error", "订单不存在");
			}
			if (!(" " + from + " ").contains(" " + status(o)[0] + " ")) {
				return ShopServer.status("error", "订单状态已改变，不能" + ("shipping".equals(name) ? "发货" : "处理"));
			}
			if (lockedByOther(o, r, s)) {
				return ShopServer.status("error", "订单已被锁定");
			}
			change.apply(o);
			return ShopServer.status("success", "处理成功");
		});
	}

	/** The trades of the logged-in user's store, or null without a login. */
	private static List<JsonObject> mine(ShopServer s, ShopServer.Request r) {
		JsonObject user = s.loggedIn(r);
		if (user == null) {
			return null;
		}
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : s.data.getAsJsonArray("trades")) {
			if (e.getAsJsonObject().get("tenant").getAsString().equals(user.get("tenantId").getAsString())) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	private static JsonObject find(ShopServer s, ShopServer.Request r, String key, String value) {
		List<JsonObject> mine = mine(s, r);
		if (mine != null && value != null) {
			for (JsonObject o : mine) {
				if (o.get(key).getAsString().equals(value)) {
					return o;
				}
			}
		}
		return null;
	}

	/** The filter parameters an ongoing tab sends (as the app's list does). */
	private static ShopServer.Request tab(int type) {
		ShopServer.Request t = new ShopServer.Request();
		String[][] all = { { "orderStatus", "confirmed", "shippingStatus", "unshipped" },
				{ "orderStatus", "unconfirmed", "hasExpired", "false" },
				{ "orderStatus", "confirmed", "shippingStatus", "shipped" },
				{ "orderStatus", "confirmed", "paymentStatus", "refundApply" } };
		String[] p = all[type - 1];
		t.params.put(p[0], p[1]);
		t.params.put(p[2], p[3]);
		return t;
	}

	private static List<JsonObject> filter(List<JsonObject> orders, ShopServer.Request r, String keyword) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject o : orders) {
			boolean ok = true;
			for (String key : new String[] { "orderStatus", "paymentStatus", "shippingStatus" }) {
				String want = r.get(key);
				ok &= want == null || want.isEmpty() || want.equals(str(o, key));
			}
			String expired = r.get("hasExpired");
			if (expired != null && !expired.isEmpty()) {
				ok &= Boolean.parseBoolean(expired) == expired(o);
			}
			if (keyword != null && !keyword.isEmpty()) {
				boolean hit = false;
				for (String key : new String[] { "username", "sn", "code", "consignee" }) {
					hit |= str(o, key).contains(keyword);
				}
				ok &= hit;
			}
			if (ok) {
				out.add(o);
			}
		}
		return out;
	}

	private static boolean expired(JsonObject o) {
		return o.has("expire") && !o.get("expire").isJsonNull() && o.get("expire").getAsLong() < System.currentTimeMillis();
	}

	private static boolean lockedByOther(JsonObject o, ShopServer.Request r, ShopServer s) {
		return o.has("lockedBy") && o.get("lockExpire").getAsLong() > System.currentTimeMillis()
				&& !o.get("lockedBy").getAsString().equals(s.loggedIn(r).get("username").getAsString());
	}

	/** The final status code and its text. */
	static String[] status(JsonObject o) {
		switch (str(o, "orderStatus")) {
		case "unconfirmed":
			return expired(o) ? new String[] { "expired", "已过期" } : new String[] { "waitPay", "等待付款" };
		case "confirmed":
			if ("refundApply".equals(str(o, "paymentStatus"))) {
				return new String[] { "waitReturn", "退款中" };
			}
			return "shipped".equals(str(o, "shippingStatus")) ? new String[] { "shipped", "已发货" }
					: new String[] { "waitShipping", "等待发货" };
		case "completed":
			return new String[] { "completed", "已完成" };
		default:
			return new String[] { "cancelled", "已关闭" };
		}
	}

	private static JsonArray finalStatus(JsonObject o) {
		String[] st = status(o);
		JsonObject one = new JsonObject();
		one.addProperty("status", st[0]);
		one.addProperty("desc", st[1]);
		JsonArray a = new JsonArray();
		a.add(one);
		return a;
	}

	private static double amount(JsonObject o) {
		return Math.round((o.get("price").getAsDouble() + o.get("freight").getAsDouble()) * 100) / 100.0;
	}

	/** A row of the list, as Order.parse reads it. */
	private static JsonObject row(ShopServer s, JsonObject o) {
		JsonObject row = new JsonObject();
		for (String key : new String[] { "id", "createDate", "sn", "price" }) {
			row.add(key, o.get(key));
		}
		row.addProperty("amount", amount(o));
		JsonObject tenant = new JsonObject();
		tenant.add("id", o.get("tenant"));
		for (JsonElement u : s.users().asMap().values()) {
			if (u.getAsJsonObject().has("tenantId") && u.getAsJsonObject().get("tenantId").getAsString().equals(o.get("tenant").getAsString())) {
				tenant.add("name", u.getAsJsonObject().get("tenantName"));
			}
		}
		row.add("tenant", tenant);
		row.add("finalOrderStatus", finalStatus(o));
		JsonArray items = new JsonArray();
		int quantity = 0;
		for (JsonElement e : o.getAsJsonArray("items")) {
			JsonObject item = e.getAsJsonObject(), out = new JsonObject(), product = new JsonObject();
			quantity += item.get("quantity").getAsInt();
			for (String key : new String[] { "id", "thumbnail", "fullName" }) {
				out.add(key, item.get(key));
			}
			out.add("createDate", o.get("createDate"));
			product.add("id", item.get("product"));
			product.add("fullName", item.get("fullName"));
			product.add("price", item.get("price"));
			out.add("product", product);
			items.add(out);
		}
		row.addProperty("quantity", quantity);
		row.add("orderItems", items);
		return row;
	}

	/** The detail, as OrderDetail.parse reads it (it reads the create date as "creaDate"). */
	private static JsonObject detail(JsonObject o) {
		JsonObject d = new JsonObject();
		for (String key : new String[] { "sn", "username", "paymentMethodName", "consignee", "phone", "address", "memo",
				"freight", "promotionDiscount", "tax", "offsetAmount", "totalProfit", "shippingDate" }) {
			if (o.has(key)) {
				d.add(key, o.get(key));
			}
		}
		d.add("creaDate", o.get("createDate"));
		d.addProperty("amount", amount(o));
		JsonArray items = new JsonArray();
		for (JsonElement e : o.getAsJsonArray("items")) {
			JsonObject item = e.getAsJsonObject(), out = new JsonObject();
			for (String key : new String[] { "fullName", "price", "quantity", "thumbnail", "packagUnitName" }) {
				out.add(key, item.get(key));
			}
			items.add(out);
		}
		d.add("orderItems", items);
		d.add("finalOrderStatus", finalStatus(o));
		return d;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static int num(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return otherwise;
		}
	}
}
