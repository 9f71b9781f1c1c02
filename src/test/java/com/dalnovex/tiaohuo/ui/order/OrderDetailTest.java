/*
 * Opens OrderDetailActivity the way a push notice does and checks the login step, the order shown,
 * the seller actions offered for each status, and each action's confirmation and effect on the
 * fake server's trades. The helpers build the notice intent, wait until the order number shows,
 * read texts and the visible action buttons, press sure on the latest dialog and find a trade by
 * id. While the order is shown it is marked as locked by the logged-in user, and a later notice
 * through newIntent swaps the order on the same screen.
 */
package com.dalnovex.tiaohuo.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.ui.LoginActivity;
import com.dalnovex.tiaohuo.ui.OrderDetailActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The order detail, its lock and the seller's actions. */
public class OrderDetailTest extends AppTestBase {

	/** Presses "sure" on the confirmation that asks msg. */
	static void confirm(String msg) {
		// Takes the latest dialog, so it must be called right after the action that opens the
		// question.
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(msg, ((TextView) alert.findViewById(R.id.txv_message)).getText().toString());
		alert.findViewById(R.id.txv_sure).performClick();
	}

	/** The detail as a push notification opens it. */
	static Intent notice(String id, String sn) {
		// The message id is "m" plus the order id.
		Intent intent = new Intent().putExtra("id", id).putExtra("sn", sn).putExtra("msgId", "m" + id);
		return intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	static ActivityController<OrderDetailActivity> open(String id, String sn) {
		ActivityController<OrderDetailActivity> d = Robolectric.buildActivity(OrderDetailActivity.class, notice(id, sn)).setup();
		// Expects a logged-in user; it returns once the order number shows.
		waitUntil(() -> text(d.get(), R.id.txv_order_sn).equals(sn));
		return d;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The seller actions the screen offers. */
	static List<String> buttons(Activity a) {
		List<String> out = new ArrayList<String>();
		// Only these five buttons, in this order, which the expected strings follow.
		for (int id : new int[] { R.id.btn_deliver_goods, R.id.btn_return_goods, R.id.btn_reject, R.id.btn_close_goods, R.id.btn_change_price }) {
			if (a.findViewById(id).getVisibility() == View.VISIBLE) {
				out.add(text(a, id));
			}
		}
		return out;
	}

	JsonObject trade(int id) {
		for (JsonElement e : shop.data.getAsJsonArray("trades")) {
			if (e.getAsJsonObject().get("id").getAsInt() == id) {
				return e.getAsJsonObject();
			}
		}
		// A missing trade fails the test at once instead of returning null.
		throw new AssertionError(id);
	}

	@Test
	public void noticeLogsInFirstShowsTheOrderLocksItAndFollowsTheNext() {
		ActivityController<OrderDetailActivity> d = Robolectric.buildActivity(OrderDetailActivity.class, notice("1004", "2026000104")).setup();
		OrderDetailActivity detail = d.get();
		// With no one logged in, the detail first asks for login.
		ShadowActivity.IntentForResult toLogin = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
		assertEquals(2304, toLogin.requestCode);
		login("13800000000", "123456");
		// The login result is delivered between pause and resume, as the system does.
		d.pause();
		shadowOf(detail).receiveResult(toLogin.intent, Activity.RESULT_OK, new Intent());
		d.resume();
		waitUntil(() -> text(detail, R.id.txv_order_sn).equals("2026000104"));
		assertEquals("等待付款", text(detail, R.id.txv_order_status));
		assertEquals("66.6", text(detail, R.id.txv_total_price));
		assertEquals("6.0", text(detail, R.id.txv_freight));
		LinearLayout goods = (LinearLayout) detail.findViewById(R.id.linear_goods);
		assertEquals(2, goods.getChildCount());
		// The first goods row's texts: name, price, quantity with unit.
		assertEquals("[蒙牛纯牛奶 250ml, ¥3.5, x10盒]", texts(goods.getChildAt(0)).toString());
		assertEquals("[关闭订单, 修改价格]", buttons(detail).toString());
		// locked for this seller while shown
		waitUntil(() -> trade(1004).has("lockedBy"));
		// The lock holds the logged-in number.
		assertEquals("13800000000", trade(1004).get("lockedBy").getAsString());

		// a second notice brings this screen back with another order: that order, its actions only
		d.newIntent(notice("1001", "2026000101"));
		waitUntil(() -> text(detail, R.id.txv_order_sn).equals("2026000101"));
		assertEquals("等待发货", text(detail, R.id.txv_order_status));
		// Still 2 rows: the new order's goods replace the old ones instead of being added to them.
		assertEquals(2, goods.getChildCount());
		assertEquals("[发货, 退货]", buttons(detail).toString());
		d.pause().stop().destroy();
	}

	@Test
	public void eachStatusOffersItsActionsAndEachChangesTheOrder() {
		login("13800000000", "123456");
		String[][] cases = { // id, sn, actions offered, action taken, its question
				{ "1009", "2026000109", "[退货, 拒绝]", "拒绝", "是否拒绝订单？" },
				{ "1005", "2026000105", "[关闭订单, 修改价格]", "关闭订单", "是否关闭订单？" },
				{ "1002", "2026000102", "[发货, 退货]", "退货", "是否确认退货？" },
				{ "1007", "2026000107", "[]", null, null },
				{ "1010", "2026000110", "[]", null, null } };
		for (String[] c : cases) {
			ActivityController<OrderDetailActivity> d = open(c[0], c[1]);
			OrderDetailActivity detail = d.get();
			// The order id is the message if the offered actions differ.
			assertEquals(c[0], c[2], buttons(detail).toString());
			if (c[3] != null) {
				int[] ids = { R.id.btn_deliver_goods, R.id.btn_return_goods, R.id.btn_reject, R.id.btn_close_goods };
				for (int id : ids) {
					// Clicks the one button whose label is the action to take.
					if (text(detail, id).equals(c[3])) {
						detail.findViewById(id).performClick();
					}
				}
				confirm(c[4]);
				// Each action closes the screen with RESULT_OK and the order id.
				waitUntil(detail::isFinishing);
				assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
				assertEquals(c[0], shadowOf(detail).getResultIntent().getStringExtra("id"));
				assertEquals("处理成功", ShadowToast.getTextOfLatestToast());
			}
			// Each case's screen is torn down before the next opens.
			d.pause().stop().destroy();
		}
		JsonObject refund = trade(1009), closed = trade(1005), returned = trade(1002);
		// Rejecting 1009 leaves it confirmed, paid and shipped, while closing cancels 1005 as
		// unpaid and returning cancels 1002 as refunded.
		assertEquals("confirmed paid shipped", refund.get("orderStatus").getAsString() + " "
				+ refund.get("paymentStatus").getAsString() + " " + refund.get("shippingStatus").getAsString());
		assertEquals("cancelled unpaid", closed.get("orderStatus").getAsString() + " " + closed.get("paymentStatus").getAsString());
		assertEquals("cancelled refunded", returned.get("orderStatus").getAsString() + " " + returned.get("paymentStatus").getAsString());
	}

	@Test
	public void refusedLoginClosesAndAStaleActionShowsTheServersWord() {
		ActivityController<OrderDetailActivity> d = Robolectric.buildActivity(OrderDetailActivity.class, notice("1003", "2026000103")).setup();
		ShadowActivity.IntentForResult toLogin = shadowOf(d.get()).getNextStartedActivityForResult();
		// Cancelling the login closes the screen.
		shadowOf(d.get()).receiveResult(toLogin.intent, Activity.RESULT_CANCELED, null);
		assertTrue(d.get().isFinishing());

		login("13800000000", "123456");
		ActivityController<OrderDetailActivity> screen = open("1003", "2026000103");
		OrderDetailActivity detail = screen.get();
		// "cancel" sends nothing (the screen's own lock requests go on meanwhile)
		Integer asked = shop.hits.get("ajax/member/trade/returns.jhtml");
		detail.findViewById(R.id.btn_return_goods).performClick();
		Dialog alert = ShadowDialog.getLatestDialog();
		alert.findViewById(R.id.txv_cancel).performClick();
		assertFalse(alert.isShowing());
		// The hit count for returns is the same as before, null if none was made.
		assertEquals(asked, shop.hits.get("ajax/member/trade/returns.jhtml"));
		// shipped meanwhile from elsewhere: the server refuses and the screen stays
		trade(1003).addProperty("shippingStatus", "shipped");
		detail.findViewById(R.id.btn_deliver_goods).performClick();
		confirm("是否确认发货？");
		// The server's own message is shown as a toast.
		waitUntil(() -> "订单状态已改变，不能发货".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(detail.isFinishing());
		shop.failing = true;
		detail.findViewById(R.id.btn_return_goods).performClick();
		confirm("是否确认退货？");
		// When the request fails, a generic retry toast is shown and the screen stays open.
		waitUntil(() -> "请求失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(detail.isFinishing());
		screen.pause().stop().destroy(); // stops its 15 s lock timer, which would run on into later tests
	}
}
