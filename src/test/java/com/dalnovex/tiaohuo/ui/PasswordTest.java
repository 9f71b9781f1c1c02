/*
 * Drives PasswordActivity from the Login and Profile screens against the test shop server,
 * checking both the toasts and the hashed passwords the server ends up storing. sendCode and
 * submit are the shared steps. A code must be requested before submit can use it, and each submit
 * waits for its expected toast, so the calls within a test run strictly in order. user() reads the
 * seeded account's JSON live, so properties added to it before login change what the app sees.
 */
package com.dalnovex.tiaohuo.ui;

import static com.dalnovex.tiaohuo.ui.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ShopServer;

/** PasswordActivity types 1-4, codes by SMS or email, passwords RSA-encrypted. */
public class PasswordTest extends AppTestBase {

	/**
	 * Returns the account object held in the server's user map itself, not a copy, which is why
	 * the email-code test can bind an email just by adding properties to it.
	 */
	private JsonObject user() {
		return shop.users().getAsJsonObject("13800000000");
	}

	/** Asks for a code; returns the one the stand-in sent to the box ("sms" or "mails") for that address. */
	private String sendCode(PasswordActivity pwd, String box, String to) {
		Button button = (Button) pwd.findViewById(R.id.paypwd_codeBtn);
		button.performClick();
		// The button turning disabled with a countdown label starting 重新获取( marks that the server
		// accepted the request; reading the box any earlier could find no code yet.
		waitUntil(() -> !button.isEnabled() && button.getText().toString().startsWith("重新获取("));
		// box names the JSON map the server writes codes into, keyed by phone number or email
		// address.
		return shop.data.getAsJsonObject(box).get(to).getAsString();
	}

	/** Types the fields given (null: left as is) and submits; waits for the server's answer. */
	private void submit(PasswordActivity pwd, String old, String code, String next, String confirm, String message) {
		// Null skips a field, so each flow types only the inputs its layout shows; the new and
		// confirm fields are typed every time.
		if (old != null) {
			type(pwd, R.id.paypwd_oldpwdEt, old);
		}
		if (code != null) {
			type(pwd, R.id.paypwd_codeEt, code);
		}
		type(pwd, R.id.paypwd_newpwdEt, next);
		type(pwd, R.id.paypwd_confirmpwdEt, confirm);
		// Clearing toasts first matters when two submits expect the same text. In the profile test
		// 密码修改成功 is expected twice, and without the reset the second wait would pass on the first
		// toast.
		ShadowToast.reset();
		pwd.findViewById(R.id.paypwd_submitBtn).performClick();
		waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void retrieveLoginPasswordFromLoginBySmsCode() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_rightBtn).performClick();
		PasswordActivity pwd = next(login, PasswordActivity.class);
		// Coming from Login, the code row is shown because this is the retrieve flow.
		assertEquals(View.VISIBLE, pwd.findViewById(R.id.paypwd_codeLl).getVisibility());
		type(pwd, R.id.paypwd_usernameTv, "13700000000");
		pwd.findViewById(R.id.paypwd_codeBtn).performClick();
		// An unknown number is refused as soon as a code is asked for, before any password is
		// typed.
		waitUntil(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		type(pwd, R.id.paypwd_usernameTv, "13800000000");
		pwd.findViewById(R.id.paypwd_emailRb).performClick();
		pwd.findViewById(R.id.paypwd_codeBtn).performClick();
		// Choosing email for an account without a bound email is refused; switching back to mobile
		// then gets a code.
		waitUntil(() -> "该用户未绑定邮箱".equals(ShadowToast.getTextOfLatestToast()));
		pwd.findViewById(R.id.paypwd_mobileRb).performClick();
		String code = sendCode(pwd, "sms", "13800000000");
		submit(pwd, null, "", "888888", "888888", "请输入验证码");
		submit(pwd, null, code, "888888", "888889", "两次输入的密码不一致");
		// Sends a code that cannot be the one sent: 000001 if the real code is 000000, otherwise
		// 000000.
		submit(pwd, null, code.equals("000000") ? "000001" : "000000", "888888", "888888", "验证码错误");
		submit(pwd, null, code, "888888", "888888", "密码重置成功");
		assertTrue(pwd.isFinishing());
		// The server keeps the MD5 of the plain password, so comparing hashes proves the new
		// password took effect, not just the toast.
		assertEquals(ShopServer.md5("888888"), user().get("password").getAsString());
		assertTrue(login("13800000000", "888888").isFinishing());
	}

	@Test
	public void changeLoginAndPayPasswordsFromProfile() {
		login("13800000000", "123456");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.findViewById(R.id.profile_loginpwdTv).performClick();
		PasswordActivity pwd = next(profile, PasswordActivity.class);
		// From Profile, the old-password row shows instead of the code row.
		assertEquals(View.VISIBLE, pwd.findViewById(R.id.paypwd_oldpwdLl).getVisibility());
		submit(pwd, "000000", null, "777777", "777777", "原密码错误");
		// A wrong old password leaves the screen open for another try.
		assertFalse(pwd.isFinishing());
		submit(pwd, "123456", null, "777777", "777777", "密码修改成功");
		assertTrue(pwd.isFinishing());
		assertEquals(ShopServer.md5("777777"), user().get("password").getAsString());
		profile.findViewById(R.id.profile_paypwd_update).performClick();
		pwd = next(profile, PasswordActivity.class);
		// 123456 is still accepted as the old pay password after the login password became 777777,
		// so the two passwords are stored apart.
		submit(pwd, "123456", null, "666666", "666666", "密码修改成功");
		assertEquals(ShopServer.md5("666666"), user().get("payPassword").getAsString());
	}

	@Test
	public void retrievePayPasswordFromProfileByEmailCode() {
		// bind states as the app reads them (Configs.BindState); the seed user holds the number instead
		user().addProperty("bindMobile", "none");
		user().addProperty("email", "zhang@example.com");
		user().addProperty("bindEmail", "binded");
		login("13800000000", "123456");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.findViewById(R.id.profile_paypwd_forget).performClick();
		PasswordActivity pwd = next(profile, PasswordActivity.class);
		// The username is filled in from the logged-in account rather than typed.
		assertEquals("13800000000", ((TextView) pwd.findViewById(R.id.paypwd_usernameTv)).getText().toString());
		// With bindMobile set to none the mobile option is hidden, which leaves email as the only
		// channel.
		assertEquals(View.GONE, pwd.findViewById(R.id.paypwd_mobileRb).getVisibility());
		String code = sendCode(pwd, "mails", "zhang@example.com");
		submit(pwd, null, code, "555555", "555555", "密码重置成功");
		assertEquals(ShopServer.md5("555555"), user().get("payPassword").getAsString());
		// After the successful reset, the server no longer holds a code for that address.
		assertFalse(shop.data.getAsJsonObject("mails").has("zhang@example.com"));
	}

	@Test
	public void keyReplyWithoutAKeyEndsTheWaitWithTheFailure() {
		login("13800000000", "123456");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.findViewById(R.id.profile_loginpwdTv).performClick();
		PasswordActivity pwd = next(profile, PasswordActivity.class);
		// Neither reply carries a usable key (an empty object, then non-JSON). Each must end in
		// the failure toast with the progress dialog closed.
		for (String reply : new String[] { "{}", "<html>" }) {
			// Reroutes only the public-key request; the same screen is reused for both rounds.
			shop.route("common/public_key.jhtml", r -> reply);
			submit(pwd, "123456", null, "777777", "777777", "请求失败，请重试");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		// The stored hash is still that of the seeded password, so no change went through.
		assertEquals(ShopServer.md5("123456"), user().get("password").getAsString());
	}
}
