/* Stand-in shop server: the paths of the store: opening or renewing the store (the
 * yearly fee is paid through UnionPay, a free store opens at once), the tenant's name and logo,
 * and the tenant's delivery centres. Data: data/store.json ("storeUsers" are added
 * to the users, "storeSettings" gives the report server address and the opening period,
 * "storePayments" the payment orders by tn, "deliveryCenters" the
 * centres by username). */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Map;

class StoreRoutes {
	static void register(final ShopServer s) {
		for (Map.Entry<String, JsonElement> e : s.data.getAsJsonObject("storeUsers").entrySet()) {
			s.users().add(e.getKey(), e.getValue().deepCopy());
		}
		final JsonObject settings = s.data.getAsJsonObject("storeSettings");

		s.route("ajax/tenant/payment.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			double fee = 0;
			String text = str(user, "fee");
			if (!text.isEmpty()) {
				fee = Double.parseDouble(text);
			}
			if (fee > 0) {
				// a payment order: the store opens when UnionPay reports it paid
				String tn = String.valueOf(System.currentTimeMillis()) + (100000 + s.data.getAsJsonObject("storePayments").size());
				JsonObject payment = new JsonObject();
				payment.addProperty("username", str(user, "username"));
				payment.addProperty("amount", fee);
				payment.addProperty("paid", false);
				s.data.getAsJsonObject("storePayments").add(tn, payment);
				return ShopServer.status("success", "tn=" + tn);
			}
			open(s, user, settings);
			return ShopServer.status("success", "开通成功");
		});

		s.route("ajax/tenant/update.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			if (!hasStore(user)) {
				return ShopServer.status("error", "店铺未开通");
			}
			String name = r.get("name");
			if (name != null && name.trim().isEmpty()) {
				return ShopServer.status("error", "名称不能为空");
			}
			String logo = r.get("logo");
			if (name != null) {
				user.addProperty("tenantName", name.trim());
			}
			if (logo != null) {
				user.addProperty("logo", logo);
			}
			return ShopServer.status("success", "修改成功");
		});

		s.route("ajax/deliveryCenter/list.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			return ShopServer.status("success", centers(s, user));
		});

		s.route("ajax/deliveryCenter/save.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			if (!hasStore(user)) {
				return ShopServer.status("error", "店铺未开通");
			}
			String sn = r.get("sn"), name = r.get("name"), areaId = r.get("areaId");
			if (blank(sn) || blank(name) || blank(areaId) || blank(r.get("address"))) {
				return ShopServer.status("error", "请填写完整");
			}
			JsonArray centers = centers(s, user);
			JsonObject center = null;
			int nextId = 1;
			for (JsonElement e : centers) {
				JsonObject c = e.getAsJsonObject();
				nextId = Math.max(nextId, c.get("id").getAsInt() + 1);
				if (r.get("id") != null && c.get("id").getAsString().equals(r.get("id"))) {
					center = c;
				}
			}
			if (r.get("id") != null && center == null) {
				return ShopServer.status("error", "配送中心不存在");
			}
			for (JsonElement e : centers) {
				if (e != center && str(e.getAsJsonObject(), "sn").equals(sn)) {
					return ShopServer.status("error", "编码已存在");
				}
			}
			if (center == null) {
				center = new JsonObject();
				center.addProperty("id", nextId);
				centers.add(center);
			}
			center.addProperty("sn", sn);
			center.addProperty("name", name);
			center.addProperty("address", r.get("address"));
			JsonObject area = new JsonObject();
			area.addProperty("id", Integer.parseInt(areaId));
			area.addProperty("name", r.get("areaName"));
			area.addProperty("fullName", r.get("areaName"));
			center.add("area", area);
			JsonObject location = new JsonObject();
			location.addProperty("lat", Double.parseDouble(r.get("location.lat")));
			location.addProperty("lng", Double.parseDouble(r.get("location.lng")));
			location.addProperty("exists", true);
			center.add("location", location);
			boolean isDefault = "true".equals(r.get("isDefault"));
			center.addProperty("isDefault", isDefault);
			if (isDefault) {
				// one default centre: it is the store's page (the user's deliveryId)
				for (JsonElement e : centers) {
					if (e != center) {
						e.getAsJsonObject().addProperty("isDefault", false);
					}
				}
				user.addProperty("deliveryId", center.get("id").getAsString());
			}
			return ShopServer.status("success", "保存成功");
		});
	}

	/** Opens (or renews) the user's store for the settings' period; a new store gets its tenant. */
	static void open(ShopServer s, JsonObject user, JsonObject settings) {
		if (str(user, "tenantId").isEmpty()) {
			int id = 0;
			for (Map.Entry<String, JsonElement> e : s.users().entrySet()) {
				String t = str(e.getValue().getAsJsonObject(), "tenantId");
				id = Math.max(id, t.isEmpty() ? 0 : Integer.parseInt(t));
			}
			user.addProperty("tenantId", id + 1);
			user.addProperty("tenantName", str(user, "name") + "的店铺");
			user.addProperty("logo", "");
			user.addProperty("favorite", "0");
			user.addProperty("extension", "0");
			user.addProperty("dbid", String.valueOf(id + 1));
			user.addProperty("deliveryId", "");
		}
		user.addProperty("hostname", settings.get("hostname").getAsString());
		user.addProperty("port", settings.get("port").getAsString());
		user.addProperty("status", "success");
		user.addProperty("availablePeriod", LocalDate.now().plusDays(settings.get("period").getAsInt()).toString());
	}

	static boolean hasStore(JsonObject user) {
		String status = str(user, "status");
		return status.equals("success") || status.equals("wait");
	}

	static JsonArray centers(ShopServer s, JsonObject user) {
		if (!s.data.has("deliveryCenters")) {
			s.data.add("deliveryCenters", new JsonObject());
		}
		JsonObject all = s.data.getAsJsonObject("deliveryCenters");
		String username = str(user, "username");
		if (!all.has(username)) {
			all.add(username, new JsonArray());
		}
		return all.getAsJsonArray(username);
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static boolean blank(String v) {
		return v == null || v.trim().isEmpty();
	}
}
