/*
 * Opens order 1004's detail through OrderDetailTest.open, moves to ChangePriceActivity and checks
 * that its price and freight fields are prefilled and that the total follows them as they are
 * typed. Completing stores the new price and freight on the fake server, and the detail shows the
 * new total once resumed. A second round sets the order to confirmed before completing, so the
 * server refuses and the screen stays open.
 */
package com.dalnovex.tiaohuo.ui.order;

import static com.dalnovex.tiaohuo.ui.order.OrderDetailTest.open;
import static com.dalnovex.tiaohuo.ui.order.OrderDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.ui.ChangePriceActivity;
import com.dalnovex.tiaohuo.ui.OrderDetailActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Changing an unpaid order's price from its detail. */
public class ChangePriceTest extends AppTestBase {

	@Test
	public void pricesArePrefilledTotalFollowsAndTheOrderTakesTheNewPrice() {
		login("13800000000", "123456");
		ActivityController<OrderDetailActivity> d = open("1004", "2026000104");
		OrderDetailActivity detail = d.get();
		detail.findViewById(R.id.btn_change_price).performClick();
		ChangePriceActivity change = next(detail, ChangePriceActivity.class);
		EditText price = (EditText) change.findViewById(R.id.edt_price), freight = (EditText) change.findViewById(R.id.edt_cargo_fee);
		// goods 60.6 (total 66.6 less freight 6.0)
		assertEquals("60.6", price.getText().toString());
		assertEquals("6.0", freight.getText().toString());
		// The total is price plus freight: 60.6 + 6.0 = 66.6.
		assertEquals("66.6", text(change, R.id.txv_total_price));
		price.setText("50");
		// 50 + 6.0 = 56.0.
		assertEquals("56.0", text(change, R.id.txv_total_price));
		freight.setText("");
		// An empty freight counts as 0: 50 + 0 = 50.0.
		assertEquals("50.0", text(change, R.id.txv_total_price));
		freight.setText("6.2");
		// a lone point while typing counts as 0, and is refused on complete
		price.setText(".");
		// 0 + 6.2 = 6.2.
		assertEquals("6.2", text(change, R.id.txv_total_price));
		change.findViewById(R.id.btn_complete).performClick();
		assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
		price.setText("55.1");
		// 55.1 + 6.2 = 61.3.
		assertEquals("61.3", text(change, R.id.txv_total_price));
		change.findViewById(R.id.btn_complete).performClick();
		waitUntil(change::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		JsonObject trade = shop.data.getAsJsonArray("trades").get(3).getAsJsonObject();
		assertEquals(55.1, trade.get("price").getAsDouble(), 0);
		assertEquals(6.2, trade.get("freight").getAsDouble(), 0);
		// back on the detail, it shows the new total
		d.pause().resume();
		waitUntil(() -> text(detail, R.id.txv_total_price).equals("61.3"));

		// paid meanwhile: the server refuses and the screen stays
		detail.findViewById(R.id.btn_change_price).performClick();
		ChangePriceActivity again = next(detail, ChangePriceActivity.class);
		// Set after the change screen opened, so the screen still offers complete.
		trade.addProperty("orderStatus", "confirmed");
		again.findViewById(R.id.btn_complete).performClick();
		waitUntil(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
		// Ends the detail's lifecycle so it does not run on after the test.
		d.pause().stop().destroy();
	}
}
