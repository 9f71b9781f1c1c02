/*
 * Drives the order screen through Robolectric, starting from openOrders, which logs in, clicks the
 * store's order-manage entry and builds OrderActivity from the intent that click started. The
 * static helpers find a tab's XListView by fragment tag and unwrap its adapter. They turn the rows
 * into a list of order numbers and the four indicators into one count string, so each assertion
 * compares plain strings. SearchOrderTest reuses openOrders, rows, sns and footer. Each test waits
 * on a condition before asserting, since lists and counts fill in after the screen is set up.
 */
package com.dalnovex.tiaohuo.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.adapter.OrderListAdapter;
import com.dalnovex.tiaohuo.model.Order;
import com.dalnovex.tiaohuo.ui.OrderActivity;
import com.dalnovex.tiaohuo.ui.OrderDetailActivity;
import com.dalnovex.tiaohuo.ui.StoreActivity;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The order screen's tabs, their counts and pages; an order changed in its detail leaves its tab. */
public class OrderListTest extends AppTestBase {

	static XListView list(FragmentActivity a, String tag) {
		// The fragment is looked up by tag and may not exist or have a view yet, so both are
		// awaited before the list is found by R.id.listview.
		waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return (XListView) a.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.listview);
	}

	static OrderListAdapter rows(XListView list) {
		// XListView's adapter is a HeaderViewListAdapter, which carries the header and footer
		// rows; unwrapping it gives the OrderListAdapter that holds the orders.
		return (OrderListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static List<String> sns(XListView list) {
		// Order numbers in adapter order, so one toString such as "[2026000102, 2026000103]"
		// checks both the members and their order.
		List<String> out = new ArrayList<String>();
		for (Order o : rows(list).getList()) {
			out.add(o.getSn());
		}
		return out;
	}

	/** The list's "load more" footer. */
	static View footer(XListView list) {
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		// The footer is the adapter's last position; for a footer position HeaderViewListAdapter
		// returns the footer view added to the list, and its first child is the view whose click
		// and visibility the tests use.
		return ((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(0);
	}

	/** The four ongoing counts: to ship, to pay, shipped, refunding. */
	static String counts(FragmentActivity a) {
		String out = "";
		// The indicators are read in a fixed order and joined by spaces, then trimmed, so "3 2 3
		// 1" means 3 to ship, 2 to pay, 3 shipped and 1 refunding.
		for (int id : new int[] { R.id.indicator_to_be_shipped, R.id.indicator_to_be_paid, R.id.indicator_delivered, R.id.indicator_refund }) {
			out += ((TextView) a.findViewById(id).findViewById(R.id.txv_indicator_num)).getText() + " ";
		}
		return out.trim();
	}

	static ActivityController<OrderActivity> openOrders() {
		login("13800000000", "123456");
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		waitUntil(() -> store.findViewById(R.id.linear_order_manage) != null);
		store.findViewById(R.id.linear_order_manage).performClick();
		// The order screen is built from the intent the store's shadow recorded, so it receives
		// whatever extras the store put on it.
		return Robolectric.buildActivity(OrderActivity.class, shadowOf(store).getNextStartedActivity()).setup();
	}

	@Test
	public void shippedOrderLeavesToShipTabAndCountsFollow() {
		ActivityController<OrderActivity> c = openOrders();
		OrderActivity orders = c.get();
		XListView toShip = list(orders, "OrderListFragment1");
		waitUntil(() -> rows(toShip).getCount() == 3 && counts(orders).equals("3 2 3 1"));
		assertEquals("[2026000101, 2026000102, 2026000103]", sns(toShip).toString());
		assertEquals("等待发货", rows(toShip).getList().get(0).getFinalOrderStatus().get(0).getDesc());

		// Position 1 is the first order, not 0, because the list's header takes position 0; the
		// opened intent accordingly carries 2026000101, the first row.
		toShip.performItemClick(null, 1, 0);
		ShadowActivity.IntentForResult opened = shadowOf(orders).getNextStartedActivityForResult();
		assertEquals("1001", opened.intent.getStringExtra("id"));
		assertEquals("2026000101", opened.intent.getStringExtra("sn"));
		// The order screen is paused and stopped as if covered by the detail screen, so the later
		// restart, start and resume replay the return to it.
		c.pause().stop();
		ActivityController<OrderDetailActivity> d = Robolectric.buildActivity(OrderDetailActivity.class, opened.intent).setup();
		OrderDetailActivity detail = d.get();
		waitUntil(() -> detail.findViewById(R.id.btn_deliver_goods).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.btn_deliver_goods).performClick();
		OrderDetailTest.confirm("是否确认发货？");
		waitUntil(detail::isFinishing);
		d.pause().stop().destroy();
		// The detail screen's result is handed back before the order screen resumes, which is the
		// order Android delivers onActivityResult and onResume.
		shadowOf(orders).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		c.restart().start().resume();
		// From "3 2 3 1" to "2 2 4 1": one order leaves to-ship and joins shipped, while to-pay
		// and refunding stay the same.
		waitUntil(() -> counts(orders).equals("2 2 4 1"));
		assertEquals("[2026000102, 2026000103]", sns(toShip).toString());

		// the shipped tab, loaded now, holds it
		orders.findViewById(R.id.indicator_delivered).performClick();
		XListView shipped = list(orders, "OrderListFragment3");
		waitUntil(() -> rows(shipped).getCount() == 4);
		assertEquals("2026000101", sns(shipped).get(0));
		// Once the shipped tab is selected, the to-ship list is no longer on screen.
		assertFalse(toShip.isShown());
	}

	@Test
	public void tabsFilterByStatusAndPageByFifteen() {
		OrderActivity orders = openOrders().get();
		orders.findViewById(R.id.indicator_to_be_paid).performClick();
		XListView toPay = list(orders, "OrderListFragment2");
		waitUntil(() -> rows(toPay).getCount() == 2);
		// the expired unpaid order 2026000106 is in no tab
		assertEquals("[2026000104, 2026000105]", sns(toPay).toString());
		orders.findViewById(R.id.indicator_refund).performClick();
		XListView refund = list(orders, "OrderListFragment4");
		waitUntil(() -> rows(refund).getCount() == 1);
		assertEquals("退款中", rows(refund).getList().get(0).getFinalOrderStatus().get(0).getDesc());

		orders.findViewById(R.id.indicator_complete).performClick();
		XListView done = list(orders, "OrderListFragment5");
		// A full first page holds 15 rows, and the newest completed order comes first.
		waitUntil(() -> rows(done).getCount() == 15);
		assertEquals("2026000110", sns(done).get(0));
		// a load-more that fails asks for the same page when tried again
		shop.failing = true;
		footer(done).performClick();
		requestsDone();
		shop.failing = false;
		// The hit count is taken after the failed attempt, so the later check proves the retry
		// cost exactly one request.
		int hits = shop.hits.get("ajax/member/trade/list.jhtml");
		// A failed load-more leaves the footer visible, so it can be clicked again.
		assertEquals(View.VISIBLE, footer(done).getVisibility());
		footer(done).performClick();
		waitUntil(() -> rows(done).getCount() == 17);
		// Index 16 is the 17th row: 15 from page one plus the 2 of page two.
		assertEquals("2026000126", sns(done).get(16));
		// the last page was short: no more pages are asked for
		assertEquals(hits + 1, (int) shop.hits.get("ajax/member/trade/list.jhtml"));
		// Page two held 2 rows, fewer than 15, so the footer is hidden.
		assertEquals(View.GONE, footer(done).getVisibility());

		orders.findViewById(R.id.indicator_close).performClick();
		XListView closed = list(orders, "OrderListFragment6");
		waitUntil(() -> rows(closed).getCount() == 2);
		assertEquals("已关闭", rows(closed).getList().get(1).getFinalOrderStatus().get(0).getDesc());
		// another store's order never shows
		assertTrue(!sns(done).contains("2026000129") && !sns(closed).contains("2026000129"));
	}

	@Test
	public void recreatedScreenShowsTheTabsItShowedBefore() {
		ActivityController<OrderActivity> c = openOrders();
		OrderActivity orders = c.get();
		// Each call waits until that fragment has a view, so three list fragments exist before the
		// screen is recreated.
		list(orders, "OrderListFragment1");
		orders.findViewById(R.id.indicator_to_be_paid).performClick();
		list(orders, "OrderListFragment2");
		orders.findViewById(R.id.indicator_close).performClick();
		list(orders, "OrderListFragment6");
		requestsDone();
		c.recreate(); // the device is rotated
		requestsDone();
		// After recreation the closed tab is shown and the ongoing container is hidden. Of the
		// ongoing tab's own lists, tab 1 stays hidden and tab 2 stays not hidden, as before
		// rotation.
		assertEquals("[false, true, true, false]", hidden(c.get(), "OrderListFragment6", "OnGoingOrderFragment",
				"OrderListFragment1", "OrderListFragment2").toString());
		// back on the ongoing tab, its own tab 2 is the list shown
		c.get().findViewById(R.id.indicator_ongoing).performClick();
		requestsDone();
		assertEquals("[true, false, true, false]", hidden(c.get(), "OrderListFragment6", "OnGoingOrderFragment",
				"OrderListFragment1", "OrderListFragment2").toString());
	}

	/** Whether each fragment found by tag is hidden. */
	private static List<Boolean> hidden(OrderActivity a, String... tags) {
		// A tag with no fragment makes findFragmentByTag return null and fails the test with an
		// exception rather than reporting false.
		List<Boolean> out = new ArrayList<Boolean>();
		for (String tag : tags) {
			out.add(a.getSupportFragmentManager().findFragmentByTag(tag).isHidden());
		}
		return out;
	}
}
