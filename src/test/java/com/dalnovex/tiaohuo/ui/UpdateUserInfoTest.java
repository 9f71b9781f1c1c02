/*
 * Edits a user's profile through UpdateUserInfoActivity, opening each field screen from its
 * ProfileActivity row and checking the local UserManager and the server's user record. open()
 * destroys the previous screen before building the next from the intent the row click started, so
 * one field screen is alive at a time, and the test destroys the last one at its end. drag() moves
 * the date wheels with real touch events, and the birth case moves month, then year, then day to
 * check that the day count follows the month and leap years.
 */
package com.dalnovex.tiaohuo.ui;

import static com.dalnovex.tiaohuo.ui.MineTest.set;
import static com.dalnovex.tiaohuo.ui.MineTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.view.YYYYmmDD;
import com.dalnovex.tiaohuo.view.date.WheelView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** UpdateUserInfoActivity types 1-5, each opened from its profile row. */
public class UpdateUserInfoTest extends AppTestBase {
	private ProfileActivity profile;
	/**
	 * Controller of the current field screen, kept so open() and the end of the test can destroy
	 * it.
	 */
	private ActivityController<UpdateUserInfoActivity> screen;

	private UpdateUserInfoActivity open(int row) {
		if (screen != null) {
			screen.destroy();
		}
		profile.findViewById(row).performClick();
		// The row click only records an intent; building the activity from that intent runs the
		// screen with the type the row chose.
		screen = Robolectric.buildActivity(UpdateUserInfoActivity.class, shadowOf(profile).getNextStartedActivity()).setup();
		return screen.get();
	}

	/** Drags a wheel by whole rows as a finger does: positive rows move to later items. */
	private static void drag(WheelView wheel, int rows) {
		// Each row counts as twice TEXT_SIZE and the finger moves up for positive rows, e.g. 3
		// rows with a TEXT_SIZE of 20 give dy = -120.
		float y = 400, dy = -rows * wheel.TEXT_SIZE * 2;
		long t = SystemClock.uptimeMillis();
		// Down, move and up at rising times, so the wheel sees one complete drag gesture.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, y + dy, 0));
	}

	@Test
	public void editsEachFieldOfTheUser() {
		JsonObject user = shop.users().getAsJsonObject("13800000000");
		// Set before login so the session starts with this identity status.
		user.getAsJsonObject("idcard").addProperty("authStatus", "none");
		login("13800000000", "123456");
		profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

		UpdateUserInfoActivity a = open(R.id.profile_usernameRl);
		assertEquals("信息未修改", toast(a, R.id.update_submitBtn));
		set(a, R.id.update_usernameEt, "");
		assertEquals("请输入真实姓名", toast(a, R.id.update_submitBtn));
		set(a, R.id.update_usernameEt, "张小三");
		assertEquals("修改成功", toast(a, R.id.update_submitBtn));
		assertEquals("张小三", user.get("name").getAsString());
		assertEquals("张小三", UserManager.get().getName());

		a = open(R.id.profile_sexRl);
		a.findViewById(R.id.update_womanRb).performClick();
		assertEquals("修改成功", toast(a, R.id.update_submitBtn));
		assertEquals("female", user.get("gender").getAsString());

		// 1990-05-01 -> February (28 days in 1990) -> 1992 (29 days) -> the 29th
		a = open(R.id.profile_birthRl);
		YYYYmmDD date = (YYYYmmDD) a.findViewById(R.id.update_birthLl);
		// Children 0, 1 and 2 of the date view are the year, month and day wheels.
		WheelView day = (WheelView) date.getChildAt(2);
		drag((WheelView) date.getChildAt(1), -3);
		assertEquals(28, day.getAdapter().getItemsCount());
		drag((WheelView) date.getChildAt(0), 2);
		assertEquals(29, day.getAdapter().getItemsCount());
		// Thirty rows past the first day run beyond the end, and the saved date shows the wheel
		// stops on its last item, the 29th.
		drag(day, 30);
		assertEquals("修改成功", toast(a, R.id.update_submitBtn));
		assertEquals("1992-02-29", user.get("birth").getAsString());

		// bind a mobile number with the code the server sends to it
		a = open(R.id.profile_securitymobileRl);
		set(a, R.id.update_mobileEt, "1390000");
		assertEquals("手机号码格式不正确", toast(a, R.id.update_mobile_codeBtn));
		set(a, R.id.update_mobileEt, "13900000009");
		a.findViewById(R.id.update_mobile_codeBtn).performClick();
		UpdateUserInfoActivity bind = a;
		// The code button is disabled while its countdown runs, which shows the request went out.
		waitUntil(() -> !bind.findViewById(R.id.update_mobile_codeBtn).isEnabled());
		set(a, R.id.update_mobile_codeEt, "1234567");
		assertEquals("验证码错误", toast(a, R.id.update_submitBtn));
		assertFalse(a.isFinishing());
		set(a, R.id.update_mobile_codeEt, shop.data.getAsJsonObject("sms").get("13900000009").getAsString());
		assertEquals("绑定成功", toast(a, R.id.update_submitBtn));
		assertEquals("13900000009", user.get("mobile").getAsString());
		assertEquals("binded", UserManager.get().getBindMobile());

		a = open(R.id.profile_securityemailRl);
		set(a, R.id.update_emailEt, "zhang@example.com");
		a.findViewById(R.id.update_email_codeBtn).performClick();
		// The server data gains a mails entry once the code has been sent.
		waitUntil(() -> shop.data.has("mails"));
		set(a, R.id.update_email_codeEt, shop.data.getAsJsonObject("mails").get("zhang@example.com").getAsString());
		assertEquals("绑定成功", toast(a, R.id.update_submitBtn));
		assertEquals("binded", user.get("bindEmail").getAsString());
		screen.destroy();
	}
}
