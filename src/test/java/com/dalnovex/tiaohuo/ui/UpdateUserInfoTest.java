package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.view.YYYYmmDD;
import com.dalnovex.tiaohuo.view.date.WheelView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** C3: UpdateUserInfoActivity types 1-5, each opened from its profile row. */
public class UpdateUserInfoTest extends AppTestBase {
	private ProfileActivity profile;
	private JsonObject user;

	private ActivityController<UpdateUserInfoActivity> open(int row) {
		profile.findViewById(row).performClick();
		Intent intent = shadowOf(profile).getNextStartedActivity();
		return Robolectric.buildActivity(UpdateUserInfoActivity.class, intent).setup();
	}

	private void set(UpdateUserInfoActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the button and waits for the toast it brings; its text. */
	private static String submit(UpdateUserInfoActivity a, int button) {
		ShadowToast.reset();
		a.findViewById(button).performClick();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Drags a wheel by whole rows as a finger does: positive rows move to later items. */
	private static void drag(WheelView wheel, int rows) {
		float y = 400, dy = -rows * wheel.TEXT_SIZE * 2;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, y + dy, 0));
	}

	@Test
	public void editsEachFieldOfTheUser() {
		user = shop.users().getAsJsonObject("13800000000");
		user.getAsJsonObject("idcard").addProperty("authStatus", "none");
		login("13800000000", "123456");
		profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

		ActivityController<UpdateUserInfoActivity> c = open(R.id.profile_usernameRl);
		UpdateUserInfoActivity a = c.get();
		assertEquals("张三", ((EditText) a.findViewById(R.id.update_usernameEt)).getText().toString());
		assertEquals("信息未修改", submit(a, R.id.update_submitBtn));
		set(a, R.id.update_usernameEt, "");
		assertEquals("请输入真实姓名", submit(a, R.id.update_submitBtn));
		set(a, R.id.update_usernameEt, "张小三");
		assertEquals("修改成功", submit(a, R.id.update_submitBtn));
		assertTrue(a.isFinishing());
		assertEquals("张小三", user.get("name").getAsString());
		assertEquals("张小三", UserManager.get().getName());
		c.destroy();

		c = open(R.id.profile_sexRl);
		c.get().findViewById(R.id.update_womanRb).performClick();
		assertEquals("修改成功", submit(c.get(), R.id.update_submitBtn));
		assertEquals("female", user.get("gender").getAsString());
		c.destroy();

		// birthday 1990-05-01 -> February (28 days in 1990) -> 1992 (29 days) -> the 29th
		c = open(R.id.profile_birthRl);
		YYYYmmDD date = (YYYYmmDD) c.get().findViewById(R.id.update_birthLl);
		WheelView year = (WheelView) date.getChildAt(0), month = (WheelView) date.getChildAt(1), day = (WheelView) date.getChildAt(2);
		drag(month, -3);
		assertEquals(28, day.getAdapter().getItemsCount());
		drag(year, 2);
		assertEquals(29, day.getAdapter().getItemsCount());
		drag(day, 30);
		assertEquals("1992-02-29", date.getText());
		assertEquals("修改成功", submit(c.get(), R.id.update_submitBtn));
		assertEquals("1992-02-29", user.get("birth").getAsString());
		c.destroy();

		// bind a mobile number with the code the server sends to it
		c = open(R.id.profile_securitymobileRl);
		a = c.get();
		set(a, R.id.update_mobileEt, "1390000");
		assertEquals("手机号码格式不正确", submit(a, R.id.update_mobile_codeBtn));
		set(a, R.id.update_mobileEt, "13900000009");
		a.findViewById(R.id.update_mobile_codeBtn).performClick();
		UpdateUserInfoActivity bind = a;
		waitUntil(() -> !bind.findViewById(R.id.update_mobile_codeBtn).isEnabled());
		String code = shop.data.getAsJsonObject("sms").get("13900000009").getAsString();
		assertEquals("请输入验证码", submit(a, R.id.update_submitBtn));
		set(a, R.id.update_mobile_codeEt, "000000".equals(code) ? "111111" : "000000");
		assertEquals("验证码错误", submit(a, R.id.update_submitBtn));
		assertFalse(a.isFinishing());
		set(a, R.id.update_mobile_codeEt, code);
		assertEquals("绑定成功", submit(a, R.id.update_submitBtn));
		assertEquals("13900000009", user.get("mobile").getAsString());
		assertEquals("binded", UserManager.get().getBindMobile());
		c.destroy();

		c = open(R.id.profile_securityemailRl);
		a = c.get();
		set(a, R.id.update_emailEt, "zhang@example");
		assertEquals("邮箱格式不正确", submit(a, R.id.update_email_codeBtn));
		set(a, R.id.update_emailEt, "zhang@example.com");
		a.findViewById(R.id.update_email_codeBtn).performClick();
		waitUntil(() -> shop.data.has("mails"));
		set(a, R.id.update_email_codeEt, shop.data.getAsJsonObject("mails").get("zhang@example.com").getAsString());
		assertEquals("绑定成功", submit(a, R.id.update_submitBtn));
		assertEquals("binded", user.get("bindEmail").getAsString());
		c.destroy();
	}
}
