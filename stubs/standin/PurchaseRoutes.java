/* Stand-in shop server: the paths of purchasing and scanning: the platform's product
 * list for purchasing (tabs by listType: 1 the user's favourites, 2 ordered this month,
 * 3 recommended, 4 or other all; keyword; pages), the lookup of a scanned code and adding to the
 * cart. Data: data/purchase.json ("purchaseProducts" with barcode and recommended flag,
 * "purchaseFavorites" product ids by username, "purchaseOrders" by username, each dated daysAgo
 * days before today). The cart is the user's own "cart" array, which get_cart_count reads. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashSet;
import java.util.Set;

class PurchaseRoutes {
	static void register(final ShopServer s) {
		final JsonArray products = s.data.getAsJsonArray("purchaseProducts");

		s.route("ajax/product/list.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			int listType = number(r.get("listType"), 4);
			if ((listType == 1 || listType == 2) && user == null) {
				return ShopServer.status("error", "请先登录");
			}
			Set<Integer> ids = null;
			if (listType == 1) {
				ids = ids(s.data.getAsJsonObject("purchaseFavorites"), user, null);
			} else if (listType == 2) {
				ids = ids(s.data.getAsJsonObject("purchaseOrders"), user, YearMonth.now());
			}
			String keyword = r.get("keyword") == null ? "" : r.get("keyword").trim().toLowerCase();
			JsonArray found = new JsonArray();
			for (JsonElement e : products) {
				JsonObject p = e.getAsJsonObject();
				if (ids != null && !ids.contains(p.get("id").getAsInt())
						|| listType == 3 && !p.get("recommended").getAsBoolean()
						|| !p.get("fullName").getAsString().toLowerCase().contains(keyword)) {
					continue;
				}
				found.add(p);
			}
			int size = Math.max(1, number(r.get("pageSize"), 15));
			int page = Math.max(1, number(r.get("pageNumber"), 1));
			JsonArray rows = new JsonArray();
			for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
				rows.add(found.get(i));
			}
			JsonObject content = new JsonObject();
			content.add("content", rows);
			content.addProperty("total", found.size());
			content.addProperty("pageNumber", page);
			content.addProperty("pageSize", size);
			return ShopServer.status("success", content);
		});

		s.route("ajax/product/get.jhtml", r -> {
			String code = r.get("barcode") == null ? "" : r.get("barcode").trim();
			JsonArray found = new JsonArray();
			for (JsonElement e : products) {
				if (!code.isEmpty() && code.equals(e.getAsJsonObject().get("barcode").getAsString())) {
					found.add(e);
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("type", found.size() > 0 ? "success" : "error");
			o.addProperty("content", found.size() > 0 ? "" : "没有找到相关的商品");
			o.add("products", found);
			return o.toString();
		});

		s.route("ajax/cart/add.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			JsonObject product = null;
			int id = number(r.get("id"), -1);
			for (JsonElement e : products) {
				if (e.getAsJsonObject().get("id").getAsInt() == id) {
					product = e.getAsJsonObject();
				}
			}
			if (product == null) {
				return ShopServer.status("error", "商品不存在");
			}
			int quantity = number(r.get("quantity"), 0);
			if (quantity <= 0) {
				return ShopServer.status("error", "购买数量必须大于0");
			}
			if (!user.has("cart")) {
				user.add("cart", new JsonArray());
			}
			JsonObject item = null;
			for (JsonElement e : user.getAsJsonArray("cart")) {
				if (e.getAsJsonObject().get("productId").getAsInt() == id) {
					item = e.getAsJsonObject();
				}
			}
			int inCart = item == null ? 0 : item.get("quantity").getAsInt();
			JsonElement stock = product.get("stock");
			if (stock != null && !stock.isJsonNull() && inCart + quantity > stock.getAsInt()) {
				return ShopServer.status("error", "库存不足");
			}
			if (item == null) {
				item = new JsonObject();
				item.addProperty("productId", id);
				user.getAsJsonArray("cart").add(item);
			}
			item.addProperty("quantity", inCart + quantity);
			return ShopServer.status("success", "已加入购物车");
		});
	}

	/** The product ids listed for the user; orders only those dated in the given month. */
	private static Set<Integer> ids(JsonObject byUser, JsonObject user, YearMonth month) {
		Set<Integer> ids = new HashSet<Integer>();
		String name = user.get("username").getAsString();
		if (byUser == null || !byUser.has(name)) {
			return ids;
		}
		for (JsonElement e : byUser.getAsJsonArray(name)) {
			if (month == null) {
				ids.add(e.getAsInt());
			} else if (YearMonth.from(LocalDate.now().minusDays(e.getAsJsonObject().get("daysAgo").getAsInt())).equals(month)) {
				ids.add(e.getAsJsonObject().get("productId").getAsInt());
			}
		}
		return ids;
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}
}
