/*
 * Checks the web "location" action using a fix supplied through system properties, with
 * amap.address set before each test and cleared after. With a redirect, the page at Configs.host
 * plus that path opens with lat, lng and the percent-encoded address appended; the fix is also
 * posted to ajax/lbs/update.jhtml and kept in LocationCache. Without a redirect, the WebView
 * reloads. With amap.lat cleared, the fix fails and reports 0.0, 0.0 and an empty address.
 */
package com.dalnovex.tiaohuo.ui;

import static com.dalnovex.tiaohuo.ui.WebActionsTest.home;
import static com.dalnovex.tiaohuo.ui.WebActionsTest.loaded;
import static com.dalnovex.tiaohuo.ui.WebActionsTest.open;
import static com.dalnovex.tiaohuo.ui.WebActionsTest.web;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.LocationCache;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The web "location" action gets one fix (LocationHelper -> LocationCache) and reports it. */
public class LocationActionTest extends AppTestBase {

	@Before
	public void address() {
		// This address comes back UTF-8 percent-encoded in the expected page URL.
		System.setProperty("amap.address", "文三路90号");
	}

	@After
	public void noAddress() {
		System.clearProperty("amap.address");
	}

	@Test
	public void fixIsReportedThenThePageOpens() {
		login("13800000000", "123456");
		HomeActivity home = home();
		open(home, "dalnovex://location?redirect=wap/delivery/list.jhtml");
		// The fix and the report are asynchronous, so the test waits until the loaded URL carries
		// lat=.
		waitUntil(() -> loaded(home).contains("lat="));
		assertEquals(Configs.host + "wap/delivery/list.jhtml?lat=30.274&lng=120.155&address=%E6%96%87%E4%B8%89%E8%B7%AF90%E5%8F%B7", loaded(home));
		JsonObject user = shop.users().getAsJsonObject("13800000000");
		assertEquals(30.274, user.get("lat").getAsDouble(), 0);
		assertEquals(120.155, user.get("lng").getAsDouble(), 0);
		assertEquals(30.274, LocationCache.getLat(), 0);
		assertEquals("杭州市", LocationCache.getCity());
		assertEquals("文三路90号", LocationCache.getAddress());

		// without a page to open, the page reloads
		open(home, "dalnovex://location");
		waitUntil(() -> shadowOf(web(home)).getReloadInvocations() == 1);
		// Two hits, one for each location action: the fix is reported even when there is no page
		// to open.
		assertEquals(2, (int) shop.hits.get("ajax/lbs/update.jhtml"));
	}

	@Test
	public void failedFixReportsNoPlace() {
		login("13800000000", "123456");
		HomeActivity home = home();
		// Without amap.lat the fix fails, so zeros reach the page, the server and LocationCache.
		System.clearProperty("amap.lat");
		open(home, "dalnovex://location?redirect=wap/delivery/list.jhtml");
		waitUntil(() -> loaded(home).contains("lat="));
		assertEquals(Configs.host + "wap/delivery/list.jhtml?lat=0.0&lng=0.0&address=", loaded(home));
		assertEquals(0, shop.users().getAsJsonObject("13800000000").get("lat").getAsDouble(), 0);
		assertEquals(0, LocationCache.getLat(), 0);
	}
}
