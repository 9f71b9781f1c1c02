package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.ui.chat.entity.MsgBean;
import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;
import com.dalnovex.tiaohuo.ui.fragment.MineFragment;
import com.dalnovex.tiaohuo.ui.fragment.WebFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The Mine tab of Home. Also the helpers of the member centre tests. */
public class MineTest extends AppTestBase {

	/** Home as a later run reaches it (through WelcomeActivity), on its Mine tab. */
	static ActivityController<HomeActivity> mineTab() {
		ActivityController<HomeActivity> home = startHome();
		openMine(home.get());
		return home;
	}

	/**
	 * Taps the Mine tab. A logged-in Mine asks for the user's info, whose answer asks for the member info;
	 * the test goes on once both have landed, so none lands after the user has left Mine.
	 */
	static void openMine(HomeActivity home) {
		home.findViewById(R.id.linear_five).performClick();
		waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag(MineFragment.TAG) != null);
		requestsDone();
		requestsDone();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the view and waits for the toast it brings: its text. */
	static String toast(Activity a, int id) {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void rowLogsInFirstThenOpensItsScreenAndInfoReloadsOnResume() {
		ActivityController<HomeActivity> controller = mineTab();
		HomeActivity home = controller.get();
		assertEquals(home.getString(R.string.menmber_notlogin), text(home, R.id.menmber_loginInfoTv));
		home.findViewById(R.id.menmber_address).performClick();
		IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(1, asked.requestCode);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
		set(login, R.id.login_usernameEt, "13800000000");
		set(login, R.id.login_passwordEt, "123456");
		login.findViewById(R.id.login_loginBtn).performClick();
		waitUntil(login::isFinishing);
		shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
		assertEquals(0, next(home, AddressManageActivity.class).getIntent().getIntExtra("mode", -1));

		// back on Home: name, rank and balance from the server, order and message badges
		JsonObject user = shop.users().getAsJsonObject("13800000000");
		user.add("orders", JsonParser.parseString("[1, 2]"));
		user.addProperty("balance", 800.5);
		MsgBean msg = new MsgBean();
		msg.setId("m1");
		ChatHelper.saveMsg(msg);
		controller.pause().resume();
		waitUntil(() -> text(home, R.id.menmber_loginInfoTv).contains("800.5"));
		assertTrue(text(home, R.id.menmber_loginInfoTv).matches("(?s)张三.*普通会员.*"));
		waitUntil(() -> home.findViewById(R.id.txv_order_count).getVisibility() == View.VISIBLE);
		assertEquals("2", text(home, R.id.txv_order_count));
		assertEquals("1", text(home, R.id.txv_msg_count));

		// a web row opens its page in Home; the others their screens
		home.findViewById(R.id.menmber_favorite).performClick();
		waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag(WebFragment.TAG) != null);
		assertEquals(Configs.host + "wap/member/favorite/list.jhtml",
				((WebFragment) home.getSupportFragmentManager().findFragmentByTag(WebFragment.TAG)).getCurrUrl());
		home.findViewById(R.id.linear_five).performClick();
		waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag(MineFragment.TAG) != null);
		int[] rows = { R.id.menmber_loginInfoTv, R.id.menmber_vip, R.id.linear_extension, R.id.menmber_depositeLl };
		Class<?>[] screens = { ProfileActivity.class, VIPActivity.class, ExtensionActivity.class, DepositActivity.class };
		for (int i = 0; i < rows.length; i++) {
			home.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void withdrawWaitsForTheRealNameCheck() {
		shop.users().getAsJsonObject("13800000000").getAsJsonObject("idcard").addProperty("authStatus", "wait");
		login("13800000000", "123456");
		HomeActivity home = mineTab().get();
		waitUntil(() -> text(home, R.id.menmber_loginInfoTv).contains("张三"));
		assertEquals(home.getString(R.string.member_not_auth), toast(home, R.id.menmber_depositeLl));
	}
}
