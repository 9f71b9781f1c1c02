/*
 * Registers a new account through RegisterActivity and checks the ways it refuses one. type fills
 * fields, sendCode fetches the SMS code the test server recorded, and pickArea answers the area
 * chooser. The successful path starts from LoginActivity so that Register's result can be handed
 * back to it, ending with the app logged in as the new number. Each test destroys its Register
 * screen at the end so the code countdown stops.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.UserManager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.ShopServer;

/** Register with an SMS code and an area, then log in as the new user. */
public class RegisterTest extends AppTestBase {

	/**
	 * Sets the text directly without simulating key presses; PasswordTest imports it as well.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Asks for a code for the mobile typed; returns the code the stand-in sent by SMS. */
	private String sendCode(RegisterActivity reg, String mobile) {
		type(reg, R.id.register_mobileEt, mobile);
		Button button = (Button) reg.findViewById(R.id.register_codeBtn);
		button.performClick();
		// The disabled button with the countdown label marks that the server accepted the number
		// and stored a code for it.
		waitUntil(() -> !button.isEnabled() && button.getText().toString().startsWith("重新获取("));
		return shop.data.getAsJsonObject("sms").get(mobile).getAsString();
	}

	private void pickArea(RegisterActivity reg) {
		reg.findViewById(R.id.register_areaTv).performClick();
		ShadowActivity.IntentForResult area = shadowOf(reg).getNextStartedActivityForResult();
		// The area row must open SelectAreaActivity for a result.
		assertEquals(SelectAreaActivity.class.getName(), area.intent.getComponent().getClassName());
		// Answers as the chooser would, with an area id and its full name; the form shows the name
		// and sends the id.
		shadowOf(reg).receiveResult(area.intent, Activity.RESULT_OK, new Intent().putExtra("id", "3").putExtra("name", "浙江省杭州市西湖区"));
	}

	@Test
	public void registerThenLogInAsTheNewUser() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_leftBtn).performClick();
		// Register is opened for a result, and building it from this same intent lets its result
		// be fed back to Login below.
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class, started).setup();
		RegisterActivity reg = screen.get();
		String code = sendCode(reg, "13900000001");
		pickArea(reg);
		assertEquals("浙江省杭州市西湖区", ((TextView) reg.findViewById(R.id.register_areaTv)).getText().toString());
		type(reg, R.id.register_passwordEt, "654321");
		type(reg, R.id.register_comfirpwdEt, "654321");
		type(reg, R.id.register_codeEt, code);
		reg.findViewById(R.id.register_registerBtn).performClick();
		// Finishing is the sign that registration succeeded.
		waitUntil(reg::isFinishing);
		JsonObject user = shop.users().getAsJsonObject("13900000001");
		assertEquals(ShopServer.md5("654321"), user.get("password").getAsString());
		// The server stored the picked area id, 3.
		assertEquals("3", user.getAsJsonObject("area").get("id").getAsString());
		// The two activities were built separately, so the test hands Login the result code and
		// intent that Register set; Login then logs in as the new user.
		shadowOf(login).receiveResult(started, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		waitUntil(login::isFinishing);
		assertEquals("13900000001", UserManager.get().getUsername());
		// A new account starts with a balance of zero.
		assertEquals(0.0, UserManager.get().getBalance(), 0);
		screen.destroy(); // stops the code countdown, which would tick on into later tests
	}

	@Test
	public void badMobileTakenMobileDifferentPasswordsNoAreaAndWrongCodeAreRefused() {
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
		RegisterActivity reg = screen.get();
		// Seven digits fail the format check. The toast is there right after the click, with no
		// wait for the server.
		type(reg, R.id.register_mobileEt, "1380000");
		reg.findViewById(R.id.register_codeBtn).performClick();
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.register_mobileEt, "13800000000");
		reg.findViewById(R.id.register_codeBtn).performClick();
		// The seeded account's number is refused by the server, so this case needs a wait.
		waitUntil(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		String code = sendCode(reg, "13900000002");
		type(reg, R.id.register_passwordEt, "111111");
		type(reg, R.id.register_comfirpwdEt, "222222");
		// Mismatched passwords, and next a missing area, are refused at once, before the code is
		// ever checked.
		reg.findViewById(R.id.register_registerBtn).performClick();
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.register_comfirpwdEt, "111111");
		reg.findViewById(R.id.register_registerBtn).performClick();
		assertEquals("请选择所在地区", ShadowToast.getTextOfLatestToast());
		pickArea(reg);
		// Sends a code that cannot match: 000001 if the real one is 000000, otherwise 000000.
		type(reg, R.id.register_codeEt, code.equals("000000") ? "000001" : "000000");
		reg.findViewById(R.id.register_registerBtn).performClick();
		waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// No account was created and the form stays open.
		assertFalse(shop.users().has("13900000002"));
		assertFalse(reg.isFinishing());
		screen.destroy();
	}
}
