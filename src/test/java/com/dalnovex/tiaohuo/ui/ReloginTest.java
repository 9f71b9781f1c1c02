package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.http.HttpClientUtil;
import com.dalnovex.tiaohuo.model.Status;

import com.google.gson.JsonObject;

import org.junit.Test;

/** On Home start the remembered user logs in again with the device id (type=mac). */
public class ReloginTest extends AppTestBase {

	/** Logs in, then starts the app again (a new server session, logged out, the user remembered). */
	private HomeActivity restartHome(Runnable meanwhile) {
		LoginActivity login = login("13800000000", "123456");
		meanwhile.run();
		login.setLogin(false);
		return startHome().get();
	}

	@Test
	public void homeStartLogsTheRememberedDeviceInAgain() throws Exception {
		try (ImLogins im = new ImLogins()) {
			HomeActivity home = restartHome(() -> {});
			waitUntil(home::isLogin);
			assertEquals(2, (int) shop.hits.get("sso/user-login.jhtml"));
			assertEquals("success", Status.parse(HttpClientUtil.get(Configs.host + "ajax/member/info.jhtml")).getType());
			// Login and Home log in to IM as the same user with the same password
			JsonObject first = im.next(), second = im.next();
			assertEquals(first, second);
			assertEquals("13800000000", second.get("username").getAsString());
		}
	}

	@Test
	public void unknownDeviceStaysLoggedOut() {
		HomeActivity home = restartHome(() -> shop.users().getAsJsonObject("13800000000").remove("devices"));
		waitUntil(() -> shop.hits.get("sso/user-login.jhtml") == 2);
		int[] ticks = { 0 };
		waitUntil(() -> ++ticks[0] > 50); // the answer is handled
		assertFalse(home.isLogin());
		assertEquals("error", Status.parse(HttpClientUtil.get(Configs.host + "ajax/member/info.jhtml")).getType());
	}
}
