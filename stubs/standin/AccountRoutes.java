/* Stand-in shop server: the paths of log in, register, passwords, user info. Codes
 * sent by SMS or email are kept in the data as "sms" (mobile -> code) and "mails" (email -> code),
 * the outboxes a user reads them from; a code is used up when it is accepted. */
package standin;

import com.google.gson.JsonObject;

import java.util.Random;

class AccountRoutes {
	/** Fields of uic/user/info.jhtml (model.User) and of ajax/member/info.jhtml (model.UserInfoResult). */
	static final String[] UIC = { "id", "username", "name", "headImg", "gender", "birth", "mobile", "bindMobile", "email",
			"bindEmail", "area", "idcard", "memberRank" };
	static final String[] MEMBER = { "username", "balance", "point", "couponCodes", "favorite", "extension", "tenantId",
			"tenantName", "logo", "status", "hostname", "port", "dbid", "availablePeriod", "fee", "appId", "deliveryId" };

	private static final Random RANDOM = new Random();

	static void register(final ShopServer s) {
		Keys.register(s); // common/public_key.jhtml
		// a code to the mobile given (register) or to the mobile of the user named (passwords)
		// one path for register (a new number), retrieval (the named user's number) and binding
		s.route("uic/user/send_mobile.jhtml", r -> {
			String mobile = r.get("mobile");
			if (mobile == null || mobile.isEmpty()) {
				JsonObject user = named(s, r);
				if (user == null) {
					return ShopServer.status("error", "用户不存在");
				}
				mobile = text(user, "mobile");
				if (mobile.isEmpty()) {
					return ShopServer.status("error", "该用户未绑定手机");
				}
			} else if (!mobile.matches("1[3-9]\\d{9}")) {
				return ShopServer.status("error", "手机号码格式不正确");
			} else if (s.users().has(mobile)) {
				return ShopServer.status("error", "该手机号已注册");
			}
			send(s, "sms", mobile);
			return ShopServer.status("success", "验证码已发送");
		});
		s.route("uic/user/send_email.jhtml", r -> {
			String email = r.get("email");
			if (email != null && !email.isEmpty()) {
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					return ShopServer.status("error", "邮箱格式不正确");
				}
				send(s, "mails", email);
				return ShopServer.status("success", "验证码已发送");
			}
			JsonObject user = named(s, r);
			if (user == null) {
				return ShopServer.status("error", "用户不存在");
			}
			if (text(user, "email").isEmpty()) {
				return ShopServer.status("error", "该用户未绑定邮箱");
			}
			send(s, "mails", text(user, "email"));
			return ShopServer.status("success", "验证码已发送");
		});
		s.route("uic/user/register.jhtml", r -> {
			String mobile = r.get("mobile");
			if (mobile == null || !mobile.matches("1[3-9]\\d{9}")) {
				return ShopServer.status("error", "手机号码格式不正确");
			}
			if (s.users().has(mobile)) {
				return ShopServer.status("error", "该手机号已注册");
			}
			if (r.get("password") == null || r.get("password").isEmpty()) {
				return ShopServer.status("error", "请输入密码");
			}
			if (!use(s, "sms", mobile, r.get("captcha"))) {
				return ShopServer.status("error", "验证码错误");
			}
			JsonObject user = newUser(s, mobile, ShopServer.md5(r.get("password")));
			JsonObject area = new JsonObject();
			area.addProperty("id", r.get("areaId"));
			user.add("area", area);
			s.users().add(mobile, user);
			return ShopServer.status("success", "注册成功");
		});
		// passwords: new (and old) ones come RSA-encrypted (Keys); retrieving needs the code sent
		s.route("uic/user/retrievePass.jhtml", r -> password(s, r, "password", false));
		s.route("uic/user/updatePass.jhtml", r -> password(s, r, "password", true));
		s.route("uic/user/retrievePayMentPass.jhtml", r -> password(s, r, "payPassword", false));
		s.route("uic/user/updatePaymentPass.jhtml", r -> password(s, r, "payPassword", true));
		s.route("uic/user/info.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			return user == null ? "" : project(user, UIC).toString();
		});
		s.route("ajax/member/info.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			JsonObject content = project(user, MEMBER);
			content.addProperty("memberRankName", user.getAsJsonObject("memberRank").get("name").getAsString());
			return ShopServer.status("success", content);
		});
	}

	static String password(ShopServer s, ShopServer.Request r, String field, boolean update) {
		JsonObject user = named(s, r);
		if (user == null) {
			return ShopServer.status("error", "用户不存在");
		}
		String plain = Keys.decrypt(r.get("newPass"));
		if (plain == null || plain.isEmpty()) {
			return ShopServer.status("error", "新密码无效");
		}
		if (update) {
			String old = Keys.decrypt(r.get("oldPass"));
			if (old == null || !ShopServer.md5(old).equals(text(user, field))) {
				return ShopServer.status("error", "原密码错误");
			}
		} else if (!use(s, "sms", text(user, "mobile"), r.get("captcha")) && !use(s, "mails", text(user, "email"), r.get("captcha"))) {
			return ShopServer.status("error", "验证码错误");
		}
		user.addProperty(field, ShopServer.md5(plain));
		return ShopServer.status("success", update ? "密码修改成功" : "密码重置成功");
	}

	/** The user the "username" parameter names, else the session's. */
	/** A new member with no store: the fields uic/user/info.jhtml and ajax/member/info.jhtml read. */
	static JsonObject newUser(ShopServer s, String mobile, String password) {
		int id = 0;
		for (var e : s.users().entrySet()) {
			id = Math.max(id, e.getValue().getAsJsonObject().get("id").getAsInt());
		}
		JsonObject user = new JsonObject();
		user.addProperty("id", String.valueOf(id + 1));
		user.addProperty("username", mobile);
		user.addProperty("password", password);
		user.addProperty("payPassword", "");
		for (String key : new String[] { "name", "headImg", "gender", "birth", "email", "tenantName", "logo" }) {
			user.addProperty(key, "");
		}
		user.addProperty("mobile", mobile);
		user.addProperty("bindMobile", "binded");
		user.addProperty("bindEmail", "none");
		JsonObject idcard = new JsonObject();
		idcard.addProperty("authStatus", "none");
		idcard.addProperty("memo", "");
		user.add("idcard", idcard);
		JsonObject rank = new JsonObject();
		rank.addProperty("id", "1");
		rank.addProperty("name", "普通会员");
		user.add("memberRank", rank);
		user.addProperty("balance", 0.0);
		user.addProperty("point", 0);
		user.addProperty("couponCodes", 0);
		user.addProperty("favorite", "0");
		user.addProperty("extension", "0");
		user.addProperty("tenantId", "");
		user.addProperty("status", "none");
		return user;
	}

	static JsonObject named(ShopServer s, ShopServer.Request r) {
		String name = r.get("username");
		if (name == null || name.isEmpty()) {
			return s.loggedIn(r);
		}
		return s.users().has(name) ? s.users().getAsJsonObject(name) : null;
	}

	static void send(ShopServer s, String box, String to) {
		if (!s.data.has(box)) {
			s.data.add(box, new JsonObject());
		}
		s.data.getAsJsonObject(box).addProperty(to, String.valueOf(100000 + RANDOM.nextInt(900000)));
	}

	/** Whether code is the one last sent to `to`; an accepted code is used up. */
	static boolean use(ShopServer s, String box, String to, String code) {
		JsonObject sent = s.data.getAsJsonObject(box);
		if (to.isEmpty() || code == null || sent == null || !sent.has(to) || !sent.get(to).getAsString().equals(code.trim())) {
			return false;
		}
		sent.remove(to);
		return true;
	}

	static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	static JsonObject project(JsonObject user, String[] keys) {
		JsonObject o = new JsonObject();
		for (String key : keys) {
			if (user.has(key)) {
				o.add(key, user.get(key));
			}
		}
		return o;
	}
}
