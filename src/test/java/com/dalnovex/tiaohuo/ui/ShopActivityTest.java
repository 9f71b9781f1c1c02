/*
 * Tests the purchase catalogue as the store owner reaches it from the dashboard. The static
 * helpers are shared with other screen tests: open() logs in and starts ShopActivity, names() and
 * list() read a tab's products, row() finds a clickable laid-out row, loaded() reads a web page's
 * url, and inCart() reads quantities straight from the server's user record. The tests drive the
 * quantity stepper and buy button, then check the badge, toasts and server cart together. They
 * also cover refused and zero-quantity adds, a cart emptied while the screen is paused, rows
 * without a unit, and a failed page being retried.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.model.ProductModel;
import com.dalnovex.tiaohuo.ui.fragment.ShopListFragment;
import com.dalnovex.tiaohuo.ui.fragment.WebFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ShopServer;

/** The purchase catalogue, reached from the store dashboard's 进货. */
public class ShopActivityTest extends AppTestBase {

	/**
	 * Logs in the owner, starts the store dashboard and taps 进货, returning the ShopActivity that
	 * tap started.
	 */
	static ShopActivity open() {
		login("13800000000", "123456");
		StoreActivity store = StoreActivityTest.start();
		store.findViewById(R.id.linear_purchase).performClick();
		return next(store, ShopActivity.class);
	}

	/** The names listed by the shown tab, once its first page is in. */
	static List<String> names(ListView list) {
		// Items that are not ProductModel, such as header or footer entries of a wrapping adapter,
		// are skipped, so only product names are returned.
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ProductModel) {
				out.add(((ProductModel) item).getFullName());
			}
		}
		return out;
	}

	static ListView list(ShopActivity catalogue, int tab) {
		// Each tab's fragment is tagged ShopListFragment.TAG plus its number: 1 to 4 for the
		// first, ordered, recommended and all tabs. The fragment must already exist and have a
		// view, or this throws NullPointerException.
		ShopListFragment f = (ShopListFragment) catalogue.getSupportFragmentManager().findFragmentByTag(ShopListFragment.TAG + tab);
		return (ListView) f.getView().findViewById(R.id.listview);
	}

	/** The laid-out row showing the product named. */
	static View row(ListView list, String name) {
		// The list is measured and laid out by hand at 480×2000 so that it has child rows to
		// search. Only rows that fit in that height can be found. The returned view is a live
		// child whose buttons can be clicked.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.txv_name);
			if (t != null && t.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		// Failing with the missing name makes a wrong product list obvious, instead of returning
		// null.
		throw new AssertionError("no row " + name);
	}

	/** The url the WebView of the activity's web page last loaded. */
	static String loaded(FragmentActivity activity) {
		// Reads the url through the Robolectric shadow of the fragment's WebView, so callers can
		// poll until a navigation lands.
		WebFragment web = (WebFragment) activity.getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
		return shadowOf((WebView) web.getView().findViewById(R.id.web)).getLastLoadedUrl();
	}

	/**
	 * Returns the quantity of the first cart entry with that productId in the owner's server
	 * record, or 0 when there is none.
	 */
	static int inCart(ShopServer shop, int productId) {
		for (JsonElement e : shop.users().getAsJsonObject("13800000000").getAsJsonArray("cart")) {
			JsonObject item = e.getAsJsonObject();
			if (item.get("productId").getAsInt() == productId) {
				return item.get("quantity").getAsInt();
			}
		}
		return 0;
	}

	@Test
	public void tabsListTheirProductsAndBuyingFillsTheCart() {
		ShopActivity catalogue = open();
		TextView badge = (TextView) catalogue.findViewById(R.id.txv_cart_count);
		// the badge starts from the server's count (2 bottles in the seed cart)
		waitUntil(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("2", badge.getText().toString());
		waitUntil(() -> names(list(catalogue, 1)).size() > 0);
		assertEquals(Arrays.asList("农夫山泉 饮用天然水 550ml", "可口可乐 330ml 罐装"), names(list(catalogue, 1)));
		// each tab's type reaches the server: ordered this month, recommended, all
		catalogue.findViewById(R.id.indicator_order).performClick();
		waitUntil(() -> names(list(catalogue, 2)).size() > 0);
		assertEquals(Arrays.asList("康师傅 红烧牛肉面 五连包", "清风 抽纸 三层 3包"), names(list(catalogue, 2)));
		catalogue.findViewById(R.id.indicator_recommend).performClick();
		waitUntil(() -> names(list(catalogue, 3)).size() > 0);
		assertEquals(Arrays.asList("农夫山泉 饮用天然水 550ml", "康师傅 红烧牛肉面 五连包", "清风 抽纸 三层 3包"), names(list(catalogue, 3)));
		catalogue.findViewById(R.id.indicator_all).performClick();
		waitUntil(() -> names(list(catalogue, 4)).size() > 0);
		assertEquals(6, names(list(catalogue, 4)).size());

		// stepper 1 -> 3 -> 2, buy: the server's cart and the badge both grow by 2
		View row = row(list(catalogue, 4), "金龙鱼 大米 5kg");
		assertEquals("0", ((TextView) row.findViewById(R.id.txv_stock)).getText().toString());
		row.findViewById(R.id.txv_plus).performClick();
		row.findViewById(R.id.txv_plus).performClick();
		row.findViewById(R.id.txv_minus).performClick();
		assertEquals("2", ((TextView) row.findViewById(R.id.txv_count)).getText().toString());
		row.findViewById(R.id.btn_buy).performClick();
		waitUntil(() -> "4".equals(badge.getText().toString()));
		assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
		// Product 5 is the rice, which was not in the cart. Its quantity is therefore exactly the
		// 2 bought, and the badge went from 2 to 4.
		assertEquals(2, inCart(shop, 5));
		assertEquals("0", ((TextView) row.findViewById(R.id.txv_count)).getText().toString());
		assertEquals("点击查看购物车", ((TextView) catalogue.findViewById(R.id.txv_cart)).getText().toString());

		// the cart and the balance page open in Home
		catalogue.findViewById(R.id.relative_cart).performClick();
		// The cart tap and the balance tap each start a new HomeActivity. loaded() is polled until
		// its web page reaches the expected url.
		HomeActivity home = next(catalogue, HomeActivity.class);
		waitUntil(() -> (Configs.host + "wap/cart/list.jhtml").equals(loaded(home)));
		catalogue.findViewById(R.id.txv_balance).performClick();
		HomeActivity balance = next(catalogue, HomeActivity.class);
		waitUntil(() -> (Configs.host + "wap/member/order/info.jhtml").equals(loaded(balance)));
	}

	@Test
	public void zeroQuantityAndRefusedAddsLeaveTheCart() {
		ShopActivity catalogue = open();
		TextView badge = (TextView) catalogue.findViewById(R.id.txv_cart_count);
		waitUntil(() -> names(list(catalogue, 1)).size() > 0 && badge.getVisibility() == View.VISIBLE);
		View row = row(list(catalogue, 1), "可口可乐 330ml 罐装");
		// zero: a message and no request
		row.findViewById(R.id.txv_minus).performClick();
		row.findViewById(R.id.txv_minus).performClick();
		// The stepper starts at 1. One minus reaches 0 and the second stays there, so the count
		// never goes below 0.
		assertEquals("0", ((TextView) row.findViewById(R.id.txv_count)).getText().toString());
		row.findViewById(R.id.btn_buy).performClick();
		assertEquals("购买数量必须大于0", ShadowToast.getTextOfLatestToast());
		assertNull(shop.hits.get("ajax/cart/add.jhtml"));
		// more than the 5 in stock: the server refuses, the badge and the row stay
		for (int i = 0; i < 6; i++) {
			row.findViewById(R.id.txv_plus).performClick();
		}
		row.findViewById(R.id.btn_buy).performClick();
		waitUntil(() -> "库存不足".equals(ShadowToast.getTextOfLatestToast()));
		// Product 4 is the cola. The refused add leaves nothing for it in the server cart.
		assertEquals(0, inCart(shop, 4));
		assertEquals("2", badge.getText().toString());
		assertEquals("6", ((TextView) row.findViewById(R.id.txv_count)).getText().toString());
		// a fresh screen counts the cart from the server again
		row.findViewById(R.id.txv_minus).performClick();
		row.findViewById(R.id.btn_buy).performClick();
		waitUntil(() -> "7".equals(badge.getText().toString()));
		assertEquals(5, inCart(shop, 4));
		// A new dashboard and catalogue show the badge is fetched from the server again, not
		// carried over from the earlier screen.
		StoreActivity store = StoreActivityTest.start();
		store.findViewById(R.id.linear_purchase).performClick();
		ShopActivity again = next(store, ShopActivity.class);
		TextView count = (TextView) again.findViewById(R.id.txv_cart_count);
		waitUntil(() -> "7".equals(count.getText().toString()));
	}

	@Test
	public void failedPageIsAskedAgainAndEmptiedCartAndMissingUnitShow() {
		JsonArray products = shop.data.getAsJsonArray("purchaseProducts");
		// Ten copies of the first product, with ids 100 to 109, raise the count from 6 to 16. The
		// all tab first shows 15, so the 16th needs a second page.
		for (int i = 0; i < 10; i++) { // 16 products: two pages of the "all" tab
			JsonObject copy = products.get(0).getAsJsonObject().deepCopy();
			copy.addProperty("id", 100 + i);
			products.add(copy);
		}
		// Setting the second product's unit to JSON null gives a row with no unit to draw.
		products.get(1).getAsJsonObject().add("unit", JsonNull.INSTANCE);
		login("13800000000", "123456");
		StoreActivity store = StoreActivityTest.start();
		store.findViewById(R.id.linear_purchase).performClick();
		// The activity is built by hand from the started intent, so the controller can pause and
		// resume it later.
		ActivityController<ShopActivity> c = Robolectric.buildActivity(ShopActivity.class, shadowOf(store).getNextStartedActivity()).setup();
		ShopActivity catalogue = c.get();
		TextView badge = (TextView) catalogue.findViewById(R.id.txv_cart_count);
		waitUntil(() -> "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
		// the cart is emptied elsewhere: back on this screen the badge goes
		shop.users().getAsJsonObject("13800000000").add("cart", new JsonArray());
		// Pausing and resuming makes the screen ask for the cart count again. With the cart now
		// empty, the badge hides.
		c.pause().resume();
		waitUntil(() -> badge.getVisibility() == View.GONE);
		assertEquals("购物车是空的", ((TextView) catalogue.findViewById(R.id.txv_cart)).getText().toString());

		catalogue.findViewById(R.id.indicator_all).performClick();
		// The tab 4 fragment only appears after the tap, so its existence is checked before list()
		// is called, which would throw otherwise.
		waitUntil(() -> catalogue.getSupportFragmentManager().findFragmentByTag(ShopListFragment.TAG + 4) != null
				&& names(list(catalogue, 4)).size() == 15);
		ListView list = list(catalogue, 4);
		// a row of a product without unit, drawn on the recycled row of one with a unit
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Row 0 is built fresh and then passed back as the recycled view for row 1. This checks
		// that the unit text is cleared, not left showing 瓶.
		View row = rows.getView(0, null, list);
		assertEquals("瓶", ((TextView) row.findViewById(R.id.txv_unit_price)).getText().toString());
		assertEquals("", ((TextView) rows.getView(1, row, list).findViewById(R.id.txv_unit_price)).getText().toString());
		// a failed page is asked for again
		shop.failing = true;
		ReportScreensTest.loadMore(list).performClick();
		requestsDone();
		shop.failing = false;
		ReportScreensTest.loadMore(list).performClick();
		// The 16th product can only come from the retried second page.
		waitUntil(() -> names(list).size() == 16);
	}
}
