package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	@Test
	public void logInFillsTheUser() {
		LoginActivity login = login("13800000000", "123456");
		assertTrue(login.isFinishing());
		User user = UserManager.get();
		assertEquals("张三", user.getName());
		assertEquals(1000.0, user.getBalance(), 0);
		assertEquals("普通会员", user.getMemberRank().getName());
		assertEquals("100000007", user.getTenantId());
		assertTrue(login.isLogin());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		LoginActivity login = login("13800000000", "654321");
		assertFalse(login.isFinishing());
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isLogin());
	}
}
