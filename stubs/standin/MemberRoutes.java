/* Stand-in shop server: the paths of member centre and addresses: uploads (kept in
 * ShopServer.files and served back at the URL they answer), real-name check, the user's own fields,
 * binding codes (the codes "sent" land in data "sms" / "mails", keyed by number or address),
 * promotion counts and member registration, the area tree, communities and receiver addresses.
 * Data: stubs/standin/data/member.json. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

class MemberRoutes {
	private static final String MOBILE = "1[3-9]\\d{9}";

	static void register(final ShopServer s) {
		// ---- uploads: the raw body is the picture; the answer's content is its URL
		s.route("uic/user/uploadHeadImg.jhtml", r -> {
			JsonObject user = s.user(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			String url = store(s, r.body, "avatar");
			if (url != null) {
				user.addProperty("headImg", url);
			}
			return url == null ? ShopServer.status("error", "请上传jpg或png图片") : ShopServer.status("success", url);
		});
		s.route("uic/user/uploadFile.jhtml", r -> {
			if (s.user(r) == null) {
				return ShopServer.status("error", "请先登录");
			}
			String url = store(s, r.body, "file");
			return url == null ? ShopServer.status("error", "请上传jpg或png图片") : ShopServer.status("success", url);
		});

		// ---- real-name check: the user's idcard waits for review
		s.route("uic/user/idcardSave.jhtml", r -> {
			JsonObject user = s.user(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			String status = user.has("idcard") ? str(user.getAsJsonObject("idcard"), "authStatus") : "none";
			if ("success".equals(status)) {
				return ShopServer.status("error", "已通过实名认证");
			} else if ("wait".equals(status)) {
				return ShopServer.status("error", "实名认证审核中，请勿重复提交");
			} else if (empty(r.get("name"))) {
				return ShopServer.status("error", "请输入真实姓名");
			} else if (r.get("idCard") == null || !r.get("idCard").matches("\\d{17}[\\dXx]|\\d{15}")) {
				return ShopServer.status("error", "身份证号码格式不正确");
			} else if (!uploaded(s, r.get("pathFront")) || !uploaded(s, r.get("pathBack"))) {
				return ShopServer.status("error", "请上传身份证正反面照片");
			}
			JsonObject idcard = new JsonObject();
			idcard.addProperty("authStatus", "wait");
			idcard.addProperty("memo", "");
			idcard.addProperty("name", r.get("name"));
			idcard.addProperty("idCard", r.get("idCard"));
			idcard.addProperty("pathFront", r.get("pathFront"));
			idcard.addProperty("pathBack", r.get("pathBack"));
			user.add("idcard", idcard);
			return ShopServer.status("success", "提交成功，请等待审核");
		});

		// ---- the user's own fields (name, sex, birth, area); the app calls both paths
		ShopServer.Route editInfo = r -> {
			JsonObject user = s.user(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			JsonObject change = new JsonObject();
			if (r.get("name") != null) {
				if (empty(r.get("name"))) {
					return ShopServer.status("error", "请输入姓名");
				}
				if (user.has("idcard") && "success".equals(str(user.getAsJsonObject("idcard"), "authStatus"))) {
					return ShopServer.status("error", "已实名认证，不能修改姓名");
				}
				change.addProperty("name", r.get("name").trim());
			}
			if (r.get("sex") != null) {
				if (!r.get("sex").matches("[01]")) {
					return ShopServer.status("error", "性别不正确");
				}
				change.addProperty("gender", r.get("sex").equals("0") ? "male" : "female");
			}
			if (r.get("birth") != null) {
				LocalDate birth;
				try {
					birth = LocalDate.parse(r.get("birth"));
				} catch (Exception e) {
					birth = null;
				}
				if (birth == null || birth.isAfter(LocalDate.now())) {
					return ShopServer.status("error", "生日不正确");
				}
				change.addProperty("birth", birth.toString());
			}
			if (r.get("areaId") != null) {
				JsonObject area = find(s.data.getAsJsonArray("areas"), r.get("areaId"));
				if (area == null) {
					return ShopServer.status("error", "区域不存在");
				}
				change.add("area", area(area));
			}
			if (change.size() == 0) {
				return ShopServer.status("error", "没有要修改的内容");
			}
			change.entrySet().forEach(e -> user.add(e.getKey(), e.getValue()));
			return ShopServer.status("success", "修改成功");
		};
		s.route("uic/user/editInfo.jhtml", editInfo);
		s.route("uicMember/editInfo.jhtml", editInfo);

		// ---- codes for binding a mobile number or an email address
		s.route("uic/user/bindUpdate.jhtml", r -> {
			JsonObject user = s.user(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			String type = r.get("type"), no = r.get("bindNo");
			if (!"mobile".equals(type) && !"email".equals(type) || empty(no)) {
				return ShopServer.status("error", "参数错误");
			}
			if (!AccountRoutes.use(s, type.equals("mobile") ? "sms" : "mails", no, r.get("captcha"))) {
				return ShopServer.status("error", "验证码错误");
			}
			for (var e : s.users().entrySet()) {
				JsonObject other = e.getValue().getAsJsonObject();
				if (other != user && no.equals(str(other, type))) {
					return ShopServer.status("error", type.equals("mobile") ? "该手机号已被绑定" : "该邮箱已被绑定");
				}
			}
			user.addProperty(type, no);
			user.addProperty(type.equals("mobile") ? "bindMobile" : "bindEmail", "binded");
			return ShopServer.status("success", "绑定成功");
		});

		// ---- promotion: the members one brought in, their spending, the rebate, the QR code
		s.route("ajax/member/share_count.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			JsonObject reply = new JsonObject();
			if (user == null) {
				reply.add("message", message("error", "请先登录"));
				return reply.toString();
			}
			String username = user.get("username").getAsString();
			JsonArray members = referrals(s, username);
			double amount = 0;
			for (JsonElement m : members) {
				amount += m.getAsJsonObject().get("amount").getAsDouble();
			}
			double rebate = Math.round(amount * s.data.get("rebateRate").getAsDouble() * 100) / 100.0;
			String path = "upload/qrcode/" + username + ".png";
			if (!s.files.containsKey(path)) {
				s.files.put(path, qrPng(s.baseUrl() + "wap/register.jhtml?extension=" + username));
			}
			reply.add("message", message("success", ""));
			reply.addProperty("share", members.size());
			reply.addProperty("amount", Math.round(amount * 100) / 100.0);
			reply.addProperty("rebate", rebate);
			reply.addProperty("qrcode", s.baseUrl() + path);
			return reply.toString();
		});
		s.route("ajax/register/send_mobile.jhtml", r -> {
			String mobile = r.get("mobile");
			if (mobile == null || !mobile.matches(MOBILE)) {
				return ShopServer.status("error", "手机号码格式不正确");
			} else if (s.users().has(mobile)) {
				return ShopServer.status("error", "该手机号已注册");
			}
			AccountRoutes.send(s, "sms", mobile);
			return ShopServer.status("success", "验证码已发送");
		});
		// a new member, brought in by the logged-in one; the SMS code is the first password
		s.route("ajax/register.jhtml", r -> {
			String mobile = r.get("mobile");
			if (mobile == null || !mobile.matches(MOBILE)) {
				return ShopServer.status("error", "手机号码格式不正确");
			} else if (s.users().has(mobile)) {
				return ShopServer.status("error", "该手机号已注册");
			}
			JsonObject area = r.get("areaId") == null ? null : find(s.data.getAsJsonArray("areas"), r.get("areaId"));
			if (r.get("areaId") != null && area == null) {
				return ShopServer.status("error", "区域不存在");
			}
			if (!AccountRoutes.use(s, "sms", mobile, r.get("securityCode"))) {
				return ShopServer.status("error", "验证码错误");
			}
			JsonObject user = AccountRoutes.newUser(s, mobile, ShopServer.md5(r.get("securityCode")));
			if (area != null) {
				user.add("area", area(area));
			}
			JsonObject referrer = s.loggedIn(r);
			if (referrer != null) {
				user.addProperty("referrer", referrer.get("username").getAsString());
				JsonObject member = new JsonObject();
				member.addProperty("username", mobile);
				member.addProperty("amount", 0.0);
				referrals(s, referrer.get("username").getAsString()).add(member);
			}
			s.users().add(mobile, user);
			return ShopServer.status("success", "注册成功");
		});

		// ---- areas: roots, children (an empty list: the area is a leaf)
		s.route("ajax/area/roots.jhtml", r -> ShopServer.status("success", children(s, "0")));
		s.route("ajax/area/childrens.jhtml", r -> {
			if (find(s.data.getAsJsonArray("areas"), r.get("areaId")) == null) {
				return ShopServer.status("error", "区域不存在");
			}
			return ShopServer.status("success", children(s, r.get("areaId")));
		});

		// ---- communities of an area, and the one nearest a location (within 3 km)
		s.route("ajax/community/list.jhtml", r -> {
			if (find(s.data.getAsJsonArray("areas"), r.get("areaId")) == null) {
				return ShopServer.status("error", "区域不存在");
			}
			JsonArray list = new JsonArray();
			for (JsonElement e : s.data.getAsJsonArray("communities")) {
				if (e.getAsJsonObject().get("areaId").getAsString().equals(r.get("areaId"))) {
					list.add(community(s, e.getAsJsonObject()));
				}
			}
			return ShopServer.status("success", list);
		});
		s.route("ajax/community/getbyLocation.jhtml", r -> {
			double lat, lng;
			try {
				lat = Double.parseDouble(r.get("lat"));
				lng = Double.parseDouble(r.get("lng"));
			} catch (Exception e) {
				return ShopServer.status("error", "位置不正确");
			}
			JsonObject nearest = null;
			double best = 3000;
			for (JsonElement e : s.data.getAsJsonArray("communities")) {
				JsonObject c = e.getAsJsonObject();
				double d = distance(lat, lng, c.get("lat").getAsDouble(), c.get("lng").getAsDouble());
				if (d <= best) {
					best = d;
					nearest = c;
				}
			}
			return nearest == null ? ShopServer.status("error", "附近没有社区") : ShopServer.status("success", community(s, nearest));
		});

		// ---- receiver addresses of the logged-in member
		s.route("ajax/member/receiver/getReceivers.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			JsonArray list = new JsonArray();
			for (JsonElement e : addresses(s, user)) {
				if (e.getAsJsonObject().get("isDefault").getAsBoolean()) {
					list.add(e);
				}
			}
			for (JsonElement e : addresses(s, user)) {
				if (!e.getAsJsonObject().get("isDefault").getAsBoolean()) {
					list.add(e);
				}
			}
			return ShopServer.status("success", list);
		});
		s.route("ajax/member/receiver/save_receiver.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			JsonObject address = new JsonObject();
			String error = fill(s, address, r);
			if (error != null) {
				return ShopServer.status("error", error);
			}
			int id = 0;
			for (var e : s.data.getAsJsonObject("addresses").entrySet()) {
				for (JsonElement a : e.getValue().getAsJsonArray()) {
					id = Math.max(id, a.getAsJsonObject().get("id").getAsInt());
				}
			}
			address.addProperty("id", id + 1);
			JsonArray list = addresses(s, user);
			if (list.size() == 0) {
				address.addProperty("isDefault", true);
			}
			setDefault(list, address);
			list.add(address);
			return ShopServer.status("success", "添加成功");
		});
		s.route("ajax/member/receiver/update_receiver.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			JsonObject address = find(addresses(s, user), r.get("id"));
			if (address == null) {
				return ShopServer.status("error", "收货地址不存在");
			}
			JsonObject changed = new JsonObject();
			String error = fill(s, changed, r);
			if (error != null) {
				return ShopServer.status("error", error);
			}
			changed.entrySet().forEach(e -> address.add(e.getKey(), e.getValue()));
			setDefault(addresses(s, user), address);
			return ShopServer.status("success", "修改成功");
		});
		s.route("ajax/member/receiver/delete.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", "请先登录");
			}
			JsonArray list = addresses(s, user);
			JsonObject address = find(list, r.get("id"));
			if (address == null) {
				return ShopServer.status("error", "收货地址不存在");
			}
			list.remove(address);
			if (address.get("isDefault").getAsBoolean() && list.size() > 0) {
				list.get(0).getAsJsonObject().addProperty("isDefault", true);
			}
			return ShopServer.status("success", "删除成功");
		});
	}

	/** Checks and copies the receiver fields of a save or update into address; the error, or null. */
	private static String fill(ShopServer s, JsonObject address, ShopServer.Request r) {
		if (empty(r.get("consignee"))) {
			return "请输入联系人";
		} else if (r.get("phone") == null || !r.get("phone").matches(MOBILE)) {
			return "电话号码不正确";
		} else if (empty(r.get("address"))) {
			return "请输入详细地址";
		}
		JsonObject area = find(s.data.getAsJsonArray("areas"), r.get("areaId"));
		if (area == null) {
			return "请选择所属区域";
		}
		JsonObject community = empty(r.get("communityId")) ? null : find(s.data.getAsJsonArray("communities"), r.get("communityId"));
		if (!empty(r.get("communityId")) && (community == null || !community.get("areaId").equals(area.get("id")))) {
			return "社区不在所选区域内";
		}
		address.addProperty("consignee", r.get("consignee").trim());
		address.addProperty("phone", r.get("phone"));
		address.addProperty("address", r.get("address").trim());
		address.addProperty("isDefault", "true".equals(r.get("isDefault")));
		address.add("areaId", area.get("id"));
		address.add("areaName", area.get("fullName"));
		address.addProperty("zipCode", r.get("zipCode") == null ? "" : r.get("zipCode"));
		address.addProperty("communityId", community == null ? "" : community.get("id").getAsString());
		address.addProperty("communityName", community == null ? "" : community.get("name").getAsString());
		return null;
	}

	/** When address is the default, no other address of the list stays one. */
	private static void setDefault(JsonArray list, JsonObject address) {
		if (address.get("isDefault").getAsBoolean()) {
			for (JsonElement e : list) {
				if (e != address) {
					e.getAsJsonObject().addProperty("isDefault", false);
				}
			}
		}
	}

	private static JsonArray addresses(ShopServer s, JsonObject user) {
		return listOf(s.data.getAsJsonObject("addresses"), user.get("username").getAsString());
	}

	private static JsonArray referrals(ShopServer s, String username) {
		return listOf(s.data.getAsJsonObject("referrals"), username);
	}

	private static JsonArray listOf(JsonObject map, String key) {
		if (!map.has(key)) {
			map.add(key, new JsonArray());
		}
		return map.getAsJsonArray(key);
	}

	private static JsonArray children(ShopServer s, String parent) {
		JsonArray list = new JsonArray();
		for (JsonElement e : s.data.getAsJsonArray("areas")) {
			if (e.getAsJsonObject().get("parent").getAsString().equals(parent)) {
				list.add(area(e.getAsJsonObject()));
			}
		}
		return list;
	}

	private static JsonObject area(JsonObject area) {
		JsonObject o = new JsonObject();
		for (String key : new String[] { "id", "name", "fullName", "code" }) {
			o.add(key, area.get(key));
		}
		return o;
	}

	/** A community as the app reads it (CenterAddressBean): id, code, name, area, location... */
	private static JsonObject community(ShopServer s, JsonObject c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.get("id").getAsString());
		o.add("code", c.get("code"));
		o.add("name", c.get("name"));
		o.add("area", area(find(s.data.getAsJsonArray("areas"), c.get("areaId").getAsString())));
		o.addProperty("status", "enabled");
		o.addProperty("image", "");
		o.add("enterprise", c.get("enterprise"));
		JsonObject location = new JsonObject();
		location.add("lat", c.get("lat"));
		location.add("lng", c.get("lng"));
		location.addProperty("exists", true);
		o.add("location", location);
		return o;
	}

	private static JsonObject find(JsonArray list, String id) {
		for (JsonElement e : list) {
			if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** Keeps an uploaded JPEG or PNG under upload/kind/; its URL, or null for anything else. */
	private static String store(ShopServer s, byte[] body, String kind) {
		boolean jpeg = body.length > 3 && (body[0] & 0xff) == 0xff && (body[1] & 0xff) == 0xd8;
		boolean png = body.length > 8 && body[0] == (byte) 0x89 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G';
		if (!jpeg && !png) {
			return null;
		}
		String path = "upload/" + kind + "/" + UUID.randomUUID() + (png ? ".png" : ".jpg");
		s.files.put(path, body);
		return s.baseUrl() + path;
	}

	private static boolean uploaded(ShopServer s, String url) {
		return url != null && url.startsWith(s.baseUrl()) && s.files.containsKey(url.substring(s.baseUrl().length()));
	}

	private static byte[] qrPng(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static JsonObject message(String type, String content) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.addProperty("content", content);
		return o;
	}

	/** Metres between two points (haversine). */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static boolean empty(String v) {
		return v == null || v.trim().isEmpty();
	}
}
