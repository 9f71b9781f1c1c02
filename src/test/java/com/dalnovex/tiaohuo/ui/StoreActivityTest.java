/*
 * Tests StoreActivity, which puts either the store dashboard or the store-opening screen in its
 * container, depending on the logged-in user's store status. fromMine() reaches it the way a user
 * does, and start() launches it directly. shown() waits for the chosen fragment, because that
 * choice arrives asynchronously. The tests cover each status, a free and a paid opening, and every
 * dashboard entry with the intent it starts. install() registers packages so the UnionPay and
 * WeChat paths can be reached.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.model.User;
import com.dalnovex.tiaohuo.ui.fragment.StoreFragment;
import com.dalnovex.tiaohuo.ui.fragment.StoreOpenFragment;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StoreActivityTest extends AppTestBase {

	/** Launcher, Home, Mine tab, "my store", as a user reaches StoreActivity. */
	private StoreActivity fromMine(String username) {
		// 13800000000 owns a store and 13900000000 does not. Both use the same password.
		login(username, "123456");
		HomeActivity home = startHome().get();
		MineTest.openMine(home);
		home.findViewById(R.id.linear_store).performClick();
		return shown(next(home, StoreActivity.class));
	}

	/** StoreActivity as BaseActivity.startStore starts it, once its fragment is up. */
	static StoreActivity start() {
		return shown(Robolectric.buildActivity(StoreActivity.class).setup().get());
	}

	/**
	 * Waits until the container holds a fragment with a view, so callers can click its views right
	 * away.
	 */
	private static StoreActivity shown(StoreActivity store) {
		waitUntil(() -> fragment(store) != null && fragment(store).getView() != null);
		return store;
	}

	static Fragment fragment(StoreActivity store) {
		return store.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Registers a package with Robolectric's package manager, so the app's check for an installed
	 * UnionPay plugin or WeChat finds it.
	 */
	static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void storeOwnerGetsTheDashboard() {
		StoreActivity store = fromMine("13800000000");
		assertTrue(fragment(store) instanceof StoreFragment);
	}

	@Test
	public void eachStoreStatusPicksItsScreen() {
		login("13800000000", "123456");
		// The two arrays are paired: wait shows the dashboard, fail offers 续费, and both empty and
		// null offer 我也要开通. Each round stores the status locally and starts a fresh activity.
		String[] statuses = { "wait", "fail", "", null };
		String[] shown = { null, "续费", "我也要开通", "我也要开通" };
		for (int i = 0; i < statuses.length; i++) {
			User user = UserManager.get();
			user.setStatus(statuses[i]);
			UserManager.update(user);
			StoreActivity store = start();
			if (shown[i] == null) {
				assertTrue(fragment(store) instanceof StoreFragment);
			} else {
				assertTrue(fragment(store) instanceof StoreOpenFragment);
				assertEquals(shown[i], ((Button) store.findViewById(R.id.btn_open)).getText().toString());
			}
		}
	}

	@Test
	public void freeTrialOpensTheStore() {
		// The user without a store and without a fee gets the opening screen, with the fee shown
		// as 免费体验.
		StoreActivity store = fromMine("13900000000");
		assertTrue(fragment(store) instanceof StoreOpenFragment);
		assertEquals("免费体验", ((TextView) store.findViewById(R.id.txv_fee)).getText().toString());
		store.findViewById(R.id.btn_open).performClick();
		waitUntil(() -> fragment(store) instanceof StoreFragment && fragment(store).getView() != null);
		assertEquals("开通成功", ShadowToast.getTextOfLatestToast());
		JsonObject user = shop.users().getAsJsonObject("13900000000");
		assertEquals("success", user.get("status").getAsString());
		// After the free opening, the server record holds the new tenant id and name given to the
		// user.
		assertEquals(8, user.get("tenantId").getAsInt());
		assertEquals("李四的店铺", user.get("tenantName").getAsString());
	}

	@Test
	public void paidOpeningGoesToUnionPayAndStaysUnopened() {
		// A fee of 300 makes the opening paid, shown as 300元/年.
		shop.users().getAsJsonObject("13900000000").addProperty("fee", "300");
		StoreActivity store = fromMine("13900000000");
		assertEquals("300元/年", ((TextView) store.findViewById(R.id.txv_fee)).getText().toString());
		// no UnionPay plugin: the install prompt; cancel drops the payment
		store.findViewById(R.id.btn_open).performClick();
		Dialog alert = alert();
		assertEquals(store.getString(R.string.charge_notInstallUpPlugin),
				((TextView) alert.findViewById(R.id.txv_message)).getText().toString());
		alert.findViewById(R.id.txv_cancel).performClick();
		assertEquals("取消安装", ShadowToast.getTextOfLatestToast());
		// with the plugin: the stand-in answers the payment cancelled
		install("com.unionpay.uppay");
		store.findViewById(R.id.btn_open).performClick();
		waitUntil(() -> store.getString(R.string.charge_cancelPay).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(fragment(store) instanceof StoreOpenFragment);
		assertEquals("", shop.users().getAsJsonObject("13900000000").get("status").getAsString());
		JsonObject payments = shop.data.getAsJsonObject("storePayments");
		// The two taps on open left two payment orders, both for 300 and both unpaid.
		assertEquals(2, payments.size());
		for (String tn : payments.keySet()) {
			assertEquals(300.0, payments.getAsJsonObject(tn).get("amount").getAsDouble(), 0);
			assertFalse(payments.getAsJsonObject(tn).get("paid").getAsBoolean());
		}
		// The local user's status stays empty too, so the store remains unopened both on the
		// server and in the app.
		assertEquals("", UserManager.get().getStatus());
	}

	@Test
	public void dashboardShowsTheStoreAndOpensEachEntry() {
		// Port 9100 is set in the server's user record before login, and the dashboard shows it in
		// Configs.port. This proves the address comes from the logged-in user.
		shop.users().getAsJsonObject("13800000000").addProperty("port", "9100");
		login("13800000000", "123456");
		StoreActivity store = start();
		assertEquals("127.0.0.1", Configs.ip);
		assertEquals(9100, Configs.port);
		assertEquals("张三便利店", ((TextView) store.findViewById(R.id.txv_store_name)).getText().toString());
		assertTrue(texts(store.findViewById(R.id.container)).containsAll(java.util.Arrays.asList("收藏:3", "推广:2")));
		// ids and opens are parallel arrays. getNextStartedActivity consumes each intent, so every
		// check sees only the activity its own click started.
		int[] ids = { R.id.linear_good_manage, R.id.linear_order_manage, R.id.linear_purchase, R.id.btn_add_good,
				R.id.myshop_Relativelayout, R.id.img_store };
		Class<?>[] opens = { MyGoodsActivity.class, OrderActivity.class, ShopActivity.class,
				SelectProductCategoryActivity.class, StoreInfoActivity.class, HomeActivity.class };
		for (int i = 0; i < ids.length; i++) {
			store.findViewById(ids[i]).performClick();
			assertEquals(opens[i].getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
		}
		// img_store is tapped again to read the url extra of the Home it starts: the shop's
		// delivery page, with the owner's phone number as extension.
		store.findViewById(R.id.img_store).performClick();
		assertEquals(Configs.host + "wap/delivery/1/index.jhtml?extension=13800000000",
				shadowOf(store).getNextStartedActivity().getStringExtra("url"));
		GridView grid = (GridView) store.findViewById(R.id.myshop_gridview);
		// Grid cells 0 to 5 each start SearchActivity, with the entry extra in this order.
		String[] entries = { "ENTRY_STOCK", "ENTRY_SALE", "ENTRY_PURCHASE", "ENTRY_INCOME", "ENTRY_INVOICING", "ENTRY_ANALYSIS" };
		assertEquals(6, grid.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			grid.performItemClick(null, i, i);
			Intent in = shadowOf(store).getNextStartedActivity();
			assertEquals(SearchActivity.class.getName(), in.getComponent().getClassName());
			assertEquals(entries[i], in.getStringExtra("entry"));
		}
		// share the shop to WeChat
		install("com.tencent.mm");
		// With WeChat installed, the share dialog's WeChat row sends an ACTION_SEND intent through
		// the application. Its text holds an authorization url that redirects to the shop page.
		store.findViewById(R.id.txv_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linear_wechat).performClick();
		waitUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("张三便利店", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("appid=1&redirect_uri=" + Configs.host
				+ "wap/delivery/1/index.jhtml?extension=13800000000"));
	}
}
