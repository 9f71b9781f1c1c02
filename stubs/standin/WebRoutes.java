/* Stand-in shop server: the paths of web page actions and location. The
 * location update ajax/lbs/update.jhtml is served by StartRoutes. */
package standin;

import com.google.gson.JsonObject;

import java.util.Map;

class WebRoutes {
	static void register(final ShopServer s) {
		// the delivery centre of a shop in the nearby list, for its map (NavigationActivity)
		for (Map.Entry<String, com.google.gson.JsonElement> e : s.data.getAsJsonObject("nearbyTenants").entrySet()) {
			final String tenantId = e.getKey();
			s.route("ajax/deliveryCenter/detail/" + tenantId + ".jhtml", r -> {
				JsonObject tenant = s.data.getAsJsonObject("nearbyTenants").getAsJsonObject(tenantId);
				if (tenant == null) {
					return ShopServer.status("error", "门店不存在");
				}
				JsonObject content = tenant.deepCopy();
				content.addProperty("id", tenantId);
				return ShopServer.status("success", content);
			});
		}
	}
}
