/* Stand-in shop server: the paths of log in, register, passwords, user info (jobs B1-B5). */
package standin;

import com.google.gson.JsonObject;

class AccountRoutes {
	/** Fields of uic/user/info.jhtml (model.User) and of ajax/member/info.jhtml (model.UserInfoResult). */
	static final String[] UIC = { "id", "username", "name", "headImg", "gender", "birth", "mobile", "bindMobile", "email",
			"bindEmail", "area", "idcard", "memberRank" };
	static final String[] MEMBER = { "username", "balance", "point", "couponCodes", "favorite", "extension", "tenantId",
			"tenantName", "logo", "status", "hostname", "port", "dbid", "availablePeriod", "fee", "appId", "deliveryId" };

	static void register(final ShopServer s) {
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
