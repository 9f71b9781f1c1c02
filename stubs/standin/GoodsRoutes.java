/* Stand-in shop server: the paths of goods. Data: data/goods.json ("products" with
 * owner and marketable flag, the platform's "productCategories" tree, each user's "shopCategories",
 * "memberRanks"). A product's models are the products sharing its "goods" number; each has its own
 * specification values (model, colour), price and stock. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class GoodsRoutes {
	static void register(final ShopServer s) {
		for (JsonElement p : products(s)) {
			routeProduct(s, p.getAsJsonObject().get("id").getAsInt());
		}
		s.route("ajax/member/product/list.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			String keyword = r.get("keyword") == null ? "" : r.get("keyword").toLowerCase();
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonElement e : products(s)) {
				JsonObject p = e.getAsJsonObject();
				if (mine(p, user) && (r.get("isMarketable") == null || p.get("isMarketable").getAsString().equals(r.get("isMarketable")))
						&& (fullName(p).toLowerCase().contains(keyword) || p.get("sn").getAsString().toLowerCase().contains(keyword))) {
					found.add(p);
				}
			}
			found.sort((a, b) -> Long.compare(b.get("createDate").getAsLong(), a.get("createDate").getAsLong()));
			int size = Integer.parseInt(r.get("pageSize")), page = Integer.parseInt(r.get("pageNumber"));
			JsonArray rows = new JsonArray();
			for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
				JsonObject p = found.get(i), row = new JsonObject();
				for (String key : new String[] { "id", "createDate", "price", "marketPrice", "stock", "sales", "hits" }) {
					row.add(key, p.get(key));
				}
				row.addProperty("fullName", fullName(p));
				row.addProperty("medium", image(s, p, "medium"));
				row.addProperty("specification_value", specs(p));
				rows.add(row);
			}
			JsonObject content = new JsonObject();
			content.add("content", rows);
			content.addProperty("total", found.size());
			content.addProperty("pageNumber", page);
			content.addProperty("pageSize", size);
			return ShopServer.status("success", content);
		});
		s.route("ajax/product_category/roots.jhtml", r -> children(s.data.getAsJsonArray("productCategories"), null));
		s.route("ajax/product_category/childrens.jhtml", r -> children(s.data.getAsJsonArray("productCategories"), r.get("id")));
		s.route("ajax/member/product_category_tenant/roots.jhtml", r -> s.loggedIn(r) == null ? ShopServer.status("error", "请先登录")
				: children(shopCategories(s, s.loggedIn(r)), null));
		s.route("ajax/member/product_category_tenant/childrens.jhtml", r -> s.loggedIn(r) == null
				? ShopServer.status("error", "请先登录") : children(shopCategories(s, s.loggedIn(r)), r.get("id")));
		s.route("ajax/member/product/member/rank.jhtml", r -> s.loggedIn(r) == null ? ShopServer.status("error", "请先登录")
				: s.data.getAsJsonArray("memberRanks").toString());
		s.route("ajax/member/product/upload.jhtml", r -> {
			JsonObject reply = new JsonObject(), message = new JsonObject();
			reply.add("message", message);
			if (s.loggedIn(r) == null || r.body.length == 0) {
				message.addProperty("type", "error");
				message.addProperty("content", s.loggedIn(r) == null ? "请先登录" : "上传文件为空");
				return reply.toString();
			}
			String local = "/upload/image/" + UUID.randomUUID() + ".jpg";
			s.files.put(local.substring(1), r.body);
			message.addProperty("type", "success");
			message.addProperty("content", "上传成功");
			reply.addProperty("fileType", "image");
			reply.addProperty("local", local);
			reply.addProperty("url", s.baseUrl() + local.substring(1));
			return reply.toString();
		});
		s.route("ajax/member/product/save.jhtml", r -> save(s, r, null));
		s.route("ajax/member/product/update.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			JsonObject p = r.get("id") == null ? null : find(s, Integer.parseInt(r.get("id")));
			if (user == null || p == null || !mine(p, user)) {
				return ShopServer.status("error", user == null ? "请先登录" : "商品不存在");
			}
			return save(s, r, p);
		});
	}

	/** The paths that name one product. */
	static void routeProduct(final ShopServer s, final int id) {
		s.route("ajax/member/product/detail/" + id + ".jhtml", r -> {
			JsonObject p = find(s, id);
			if (p == null || s.loggedIn(r) == null || !mine(p, s.loggedIn(r))) {
				return ShopServer.status("error", "商品不存在");
			}
			JsonObject o = new JsonObject();
			for (String key : new String[] { "id", "name", "descriptionapp", "unit", "price", "stock", "wholePrice", "fee", "tags",
					"specificationValues" }) {
				o.add(key, p.get(key));
			}
			o.addProperty("fullName", fullName(p));
			JsonObject mp = p.getAsJsonObject("memberPrices");
			o.addProperty("memberPrices", mp.size() == 0 ? "" : mp.toString());
			JsonArray images = new JsonArray();
			for (JsonElement e : p.getAsJsonArray("productImages")) {
				JsonObject img = e.getAsJsonObject().deepCopy();
				for (String key : new String[] { "source", "large", "medium", "thumbnail" }) {
					img.addProperty(key, absolute(s, img.get(key).getAsString()));
				}
				images.add(img);
			}
			o.add("productImages", images);
			o.add("productCategory", category(s.data.getAsJsonArray("productCategories"), p.get("productCategoryId")));
			o.add("productCategoryTenant", category(shopCategories(s, s.loggedIn(r)), p.get("productCategoryTenantId")));
			JsonArray models = new JsonArray();
			for (JsonObject m : group(s, p)) {
				if (m != p) {
					JsonObject model = new JsonObject();
					for (String key : new String[] { "id", "price", "stock", "specificationValues" }) {
						model.add(key, m.get(key));
					}
					models.add(model);
				}
			}
			o.add("products", models);
			return o.toString();
		});
		s.route("ajax/member/product/delete/" + id + ".jhtml", r -> {
			JsonObject p = find(s, id);
			if (p == null || s.loggedIn(r) == null || !mine(p, s.loggedIn(r))) {
				return ShopServer.status("error", "商品不存在");
			}
			products(s).remove(p);
			return ShopServer.status("success", "删除成功");
		});
		s.route("ajax/member/product/marketable/" + id + ".jhtml", r -> {
			JsonObject p = find(s, id);
			if (p == null || s.loggedIn(r) == null || !mine(p, s.loggedIn(r)) || r.get("isMarketable") == null) {
				return ShopServer.status("error", "商品不存在");
			}
			p.addProperty("isMarketable", Boolean.parseBoolean(r.get("isMarketable")));
			return ShopServer.status("success", "操作成功");
		});
	}

	/** Creates (p null) or changes a product and its models from the publish form. */
	static String save(ShopServer s, ShopServer.Request r, JsonObject p) {
		JsonObject user = s.loggedIn(r);
		if (user == null) {
			return ShopServer.status("error", "请先登录");
		}
		Map<String, List<String>> f = form(r);
		JsonElement cat = r.get("productCategoryId") == null ? null
				: category(s.data.getAsJsonArray("productCategories"), new JsonPrimitive(Integer.parseInt(r.get("productCategoryId"))));
		if (cat == null || !cat.isJsonObject()) {
			return ShopServer.status("error", "请选择商品分类");
		}
		if (empty(r.get("name")) || empty(r.get("unit"))) {
			return ShopServer.status("error", "商品名称和单位不能为空");
		}
		JsonObject fields = new JsonObject();
		fields.addProperty("owner", user.get("username").getAsString());
		for (String key : new String[] { "name", "unit", "descriptionapp", "fee" }) {
			fields.addProperty(key, r.get(key));
		}
		fields.addProperty("wholePrice", Double.parseDouble(r.get("wholePrice")));
		fields.addProperty("productCategoryId", Integer.parseInt(r.get("productCategoryId")));
		fields.add("productCategoryTenantId", r.get("productCategoryTenantId") == null ? JsonNull.INSTANCE
				: new JsonPrimitive(Integer.parseInt(r.get("productCategoryTenantId"))));
		fields.addProperty("isMarketable", Boolean.parseBoolean(r.get("isMarketable")));
		JsonObject prices = new JsonObject();
		for (JsonElement rank : s.data.getAsJsonArray("memberRanks")) {
			String rankId = rank.getAsJsonObject().get("id").getAsString();
			if (r.get("memberPrice_" + rankId) != null) {
				prices.addProperty(rankId, r.get("memberPrice_" + rankId));
			}
		}
		fields.add("memberPrices", prices);
		JsonArray images = new JsonArray();
		for (int i = 0; r.get("productImages[" + i + "].source") != null || r.get("productImages[" + i + "].local") != null; i++) {
			JsonObject img = new JsonObject();
			String local = r.get("productImages[" + i + "].local");
			for (String key : new String[] { "source", "large", "medium", "thumbnail" }) {
				String v = r.get("productImages[" + i + "]." + key);
				img.addProperty(key, v != null ? v : local.substring(1));
			}
			img.addProperty("local", local);
			img.addProperty("title", r.get("productImages[" + i + "].title") == null ? "" : r.get("productImages[" + i + "].title"));
			images.add(img);
		}
		if (images.size() == 0) {
			return ShopServer.status("error", "请上传商品图片");
		}
		fields.add("productImages", images);
		JsonArray tags = new JsonArray();
		for (String tag : f.getOrDefault("tagIds", new ArrayList<String>())) {
			tags.add(Integer.parseInt(tag));
		}
		fields.add("tags", tags);
		// the model rows: specification_1 (model), specification_2 (colour when used), price, stock;
		// the first specificationProductIds name the rows that already exist, in order
		List<String> models = f.getOrDefault("specification_1", new ArrayList<String>());
		List<String> colours = f.getOrDefault("specification_2", new ArrayList<String>());
		List<String> ids = f.getOrDefault("specificationProductIds", new ArrayList<String>());
		List<JsonObject> old = p == null ? new ArrayList<JsonObject>() : group(s, p);
		List<JsonObject> kept = new ArrayList<JsonObject>();
		int goods = p == null ? nextId(s) : p.get("goods").getAsInt();
		for (int i = 0; i < Math.max(1, models.size()); i++) {
			JsonObject row = null;
			if (i < ids.size()) {
				row = find(s, Integer.parseInt(ids.get(i)));
				if (row == null || !old.contains(row)) {
					return ShopServer.status("error", "规格商品不存在");
				}
			} else if (p != null && !kept.contains(p) && !ids.contains(p.get("id").getAsString())) {
				row = p;
			}
			if (row == null) {
				row = new JsonObject();
				row.addProperty("id", nextId(s));
				row.addProperty("sn", "SN" + row.get("id").getAsString());
				row.addProperty("marketPrice", 0);
				row.addProperty("sales", 0);
				row.addProperty("hits", 0);
				row.addProperty("createDate", System.currentTimeMillis());
				products(s).add(row);
				routeProduct(s, row.get("id").getAsInt());
			}
			for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
				row.add(e.getKey(), e.getValue().deepCopy());
			}
			row.addProperty("goods", goods);
			JsonArray values = new JsonArray();
			if (models.isEmpty()) {
				row.addProperty("price", Double.parseDouble(r.get("price")));
				row.addProperty("stock", Integer.parseInt(r.get("stock")));
			} else {
				row.addProperty("price", Double.parseDouble(f.get("specification_price").get(i)));
				row.addProperty("stock", Integer.parseInt(f.get("specification_stock").get(i)));
				values.add(value(1, models.get(i)));
				if (i < colours.size()) {
					values.add(value(2, colours.get(i)));
				}
			}
			row.add("specificationValues", values);
			kept.add(row);
		}
		// models left out of the form were removed by the user
		for (JsonObject m : old) {
			if (!kept.contains(m)) {
				products(s).remove(m);
			}
		}
		return ShopServer.status("success", p == null ? "商品发布成功" : "商品修改成功");
	}

	static JsonArray products(ShopServer s) {
		return s.data.getAsJsonArray("products");
	}

	static JsonObject find(ShopServer s, int id) {
		for (JsonElement e : products(s)) {
			if (e.getAsJsonObject().get("id").getAsInt() == id) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	static int nextId(ShopServer s) {
		int max = 0;
		for (JsonElement e : products(s)) {
			max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
		}
		return max + 1;
	}

	static boolean mine(JsonObject p, JsonObject user) {
		return p.get("owner").getAsString().equals(user.get("username").getAsString());
	}

	/** The product and its models (the products of the same goods), in id order. */
	static List<JsonObject> group(ShopServer s, JsonObject p) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : products(s)) {
			if (e.getAsJsonObject().get("goods").equals(p.get("goods"))) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	static String specs(JsonObject p) {
		List<String> names = new ArrayList<String>();
		for (JsonElement v : p.getAsJsonArray("specificationValues")) {
			names.add(v.getAsJsonObject().get("name").getAsString());
		}
		return String.join(" ", names);
	}

	static String fullName(JsonObject p) {
		String specs = specs(p);
		return p.get("name").getAsString() + (specs.isEmpty() ? "" : "[" + specs + "]");
	}

	static String image(ShopServer s, JsonObject p, String size) {
		JsonArray images = p.getAsJsonArray("productImages");
		return images.size() == 0 ? "" : absolute(s, images.get(0).getAsJsonObject().get(size).getAsString());
	}

	static String absolute(ShopServer s, String path) {
		return path.startsWith("http") ? path : s.baseUrl() + path;
	}

	static JsonObject value(int specification, String name) {
		JsonObject v = new JsonObject();
		v.addProperty("id", specification);
		v.addProperty("name", name);
		return v;
	}

	static JsonArray shopCategories(ShopServer s, JsonObject user) {
		JsonObject all = s.data.getAsJsonObject("shopCategories");
		String name = user.get("username").getAsString();
		return all.has(name) ? all.getAsJsonArray(name) : new JsonArray();
	}

	/** The category with this id as the app reads it ({id, name, createDate, modifyDate, image}), or JSON null. */
	static JsonElement category(JsonArray tree, JsonElement id) {
		for (JsonElement e : tree) {
			if (id != null && !id.isJsonNull() && e.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) {
				JsonObject c = new JsonObject();
				c.add("id", e.getAsJsonObject().get("id"));
				c.add("name", e.getAsJsonObject().get("name"));
				c.addProperty("createDate", 1704067200000L);
				c.addProperty("modifyDate", 1704067200000L);
				c.addProperty("image", "");
				return c;
			}
		}
		return JsonNull.INSTANCE;
	}

	/** The categories under parent (null: the roots). */
	static String children(JsonArray tree, String parent) {
		JsonArray list = new JsonArray();
		for (JsonElement e : tree) {
			JsonElement up = e.getAsJsonObject().get("parent");
			if (parent == null ? up.isJsonNull() : !up.isJsonNull() && up.getAsString().equals(parent)) {
				list.add(category(tree, e.getAsJsonObject().get("id")));
			}
		}
		return ShopServer.status("success", list);
	}

	/** The form's fields with all their values, in order (the request's map keeps only the last). */
	static Map<String, List<String>> form(ShopServer.Request r) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		for (String pair : new String(r.body, StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				map.computeIfAbsent(decode(kv[0]), k -> new ArrayList<String>()).add(decode(kv[1]));
			}
		}
		return map;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}
}
