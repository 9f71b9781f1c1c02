package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.SplashCache;
import com.dalnovex.tiaohuo.http.HttpClientUtil;
import com.dalnovex.tiaohuo.model.Status;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** B2: on Home start the remembered user logs in again with the device id (type=mac). */
public class ReloginTest extends AppTestBase {

	/** Starts the app (a later run): WelcomeActivity, which opens Home. */
	static ActivityController<HomeActivity> startHome() {
		SplashCache.setFirst();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent[] started = { null };
		waitUntil(() -> (started[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		assertEquals(HomeActivity.class.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(HomeActivity.class, started[0]).setup();
	}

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
