package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.http.HttpClientUtil;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Log out from the Mine tab. */
public class LogoutTest extends AppTestBase {

	@Test
	public void logoutFromMineClearsSessionCookiesBadgeAndImButRemembersTheUser() {
		ActivityController<HomeActivity> controller = startHome();
		HomeActivity home = controller.get();
		MineTest.openMine(home);
		// log in from the Mine tab, as a user does
		home.findViewById(R.id.menmber_loginInfoTv).performClick();
		Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
		RegisterTest.type(login, R.id.login_usernameEt, "13800000000");
		RegisterTest.type(login, R.id.login_passwordEt, "123456");
		login.findViewById(R.id.login_loginBtn).performClick();
		waitUntil(login::isFinishing);
		controller.pause();
		shadowOf(home).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		controller.resume();
		View cartBadge = home.findViewById(R.id.txv_four_count);
		waitUntil(() -> cartBadge.getVisibility() == View.VISIBLE);
		View logout = home.findViewById(R.id.menmber_logoutBtn);
		waitUntil(() -> logout.getVisibility() == View.VISIBLE);
		assertTrue(CookieManager.getInstance().getCookie(Configs.host).contains("JSESSIONID"));
		requestsDone(); // Mine's order count, sent after the login, must not land after the logout with a new session
		ChatHelper.isLogin = true; // as after an IM login (the IM server is not part of this test)
		logout.performClick();
		assertFalse(home.isLogin());
		assertFalse(ChatHelper.isLogin);
		assertEquals(View.GONE, logout.getVisibility());
		assertEquals(View.GONE, cartBadge.getVisibility());
		assertEquals("登录/注册", ((TextView) home.findViewById(R.id.menmber_loginInfoTv)).getText().toString());
		assertTrue(HttpClientUtil.cookieStore.getCookies().isEmpty());
		assertNull(CookieManager.getInstance().getCookie(Configs.host));
		assertEquals("error", Status.parse(HttpClientUtil.get(Configs.host + "ajax/member/info.jhtml")).getType());
		// the login screen offers the remembered user again
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("138****0000", ((TextView) login.findViewById(R.id.login_usernameTv)).getText().toString());
	}
}
