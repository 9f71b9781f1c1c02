/* Stand-in shop server: the paths of the app's start (location update, badges, wap pages, login). */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Random;

class StartRoutes {
	private static final Random RANDOM = new Random();

	static void register(final ShopServer s) {
		s.route("ajax/lbs/update.jhtml", r -> {
			String username = r.get("username") == null ? "" : r.get("username");
			String sign = ShopServer.md5(r.get("lat") + r.get("lng") + username + ShopServer.SIGN_SALT);
			if (!sign.equals(r.get("sign"))) {
				return ShopServer.status("error", "签名错误");
			}
			JsonObject user = s.user(r);
			if (user != null) {
				user.addProperty("lat", Double.parseDouble(r.get("lat")));
				user.addProperty("lng", Double.parseDouble(r.get("lng")));
			}
			return ShopServer.status("success", "");
		});
		s.route("ajax/cart/get_cart_count.jhtml", r -> {
			JsonObject user = s.user(r);
			int n = 0;
			if (user != null && user.has("cart")) {
				for (var item : user.getAsJsonArray("cart")) {
					n += item.getAsJsonObject().get("quantity").getAsInt();
				}
			}
			return ShopServer.count(n);
		});
		s.route("ajax/order/get_order_count.jhtml", r -> {
			JsonObject user = s.user(r);
			return user == null ? ShopServer.status("error", "请先登录") : ShopServer.count(ShopServer.size(user, "orders"));
		});
		s.route("ajax/message/get_message_count.jhtml", r -> {
			JsonObject user = s.user(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			int unread = 0;
			if (user.has("messages")) {
				for (var m : user.getAsJsonArray("messages")) {
					if (!m.getAsJsonObject().get("read").getAsBoolean()) {
						unread++;
					}
				}
			}
			return ShopServer.count(unread);
		});
		s.route("wap/", r -> {
			JsonObject user = s.user(r);
			JsonObject pages = s.data.getAsJsonObject("pages");
			String title = pages.has(r.path) ? pages.get(r.path).getAsString() : r.path;
			return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
					+ (user == null ? "" : "<p>" + user.get("username").getAsString() + "</p>") + "</body></html>";
		});
		s.route("sso/auth-get.jhtml", r -> {
			String code = String.valueOf(100000 + RANDOM.nextInt(900000));
			s.codes.put(r.session, code);
			return code;
		});
		s.route("sso/user-login.jhtml", r -> {
			String username = r.get("username");
			JsonObject user = username == null ? null : s.users().has(username) ? s.users().getAsJsonObject(username) : null;
			String code = s.codes.put(r.session, "");
			if (user == null || code == null || code.isEmpty()) {
				return ShopServer.status("error", "用户名或密码错误");
			}
			String device = new String(Base64.getMimeDecoder().decode(r.get("mac") == null ? "" : r.get("mac")));
			JsonArray devices = user.has("devices") ? user.getAsJsonArray("devices") : new JsonArray();
			String expected;
			if ("mac".equals(r.get("type"))) {
				// re-login from a device this user logged in on before
				expected = devices.contains(new com.google.gson.JsonPrimitive(device))
						? ShopServer.md5(ShopServer.md5(device + username) + code + "YOUR_LOGIN_SALT") : null;
			} else {
				expected = ShopServer.md5(user.get("password").getAsString() + code + "YOUR_LOGIN_SALT");
			}
			if (!r.get("password").equals(expected)) {
				return ShopServer.status("error", "用户名或密码错误");
			}
			if (!device.isEmpty() && !devices.contains(new com.google.gson.JsonPrimitive(device))) {
				devices.add(device);
				user.add("devices", devices);
			}
			s.sessions.put(r.session, username);
			return ShopServer.status("success", "");
		});
	}
}
