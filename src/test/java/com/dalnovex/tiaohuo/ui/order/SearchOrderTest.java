/*
 * Opens search from the completed tab of the order screen and drives SearchOrderActivity. It
 * covers an empty keyword, a receiver-name search, an order-number search over two pages with a
 * failed load-more retried, an empty result and opening a row's detail. OrderListTest's helpers
 * read the search list's rows and footer the same way they read a tab's list.
 */
package com.dalnovex.tiaohuo.ui.order;

import static com.dalnovex.tiaohuo.ui.order.OrderListTest.footer;
import static com.dalnovex.tiaohuo.ui.order.OrderListTest.rows;
import static com.dalnovex.tiaohuo.ui.order.OrderListTest.sns;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.ui.OrderActivity;
import com.dalnovex.tiaohuo.ui.OrderDetailActivity;
import com.dalnovex.tiaohuo.ui.SearchOrderActivity;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Searching the orders of the tab shown. */
public class SearchOrderTest extends AppTestBase {

	@Test
	public void keywordSearchPagesAndARowOpensItsOrder() {
		OrderActivity orders = OrderListTest.openOrders().get();
		orders.findViewById(R.id.indicator_complete).performClick();
		orders.findViewById(R.id.relative_search).performClick();
		SearchOrderActivity search = next(orders, SearchOrderActivity.class);
		// The search carries the tab it came from: the completed tab is OrderListFragment5 and the
		// extra is 5.
		assertEquals(5, search.getIntent().getIntExtra("type", 0));
		EditText keyword = (EditText) search.findViewById(R.id.edt_search);
		XListView list = (XListView) search.findViewById(R.id.listview);

		// With the keyword still empty, searching only shows a toast.
		search.findViewById(R.id.btn_search).performClick();
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		// by receiver: completed orders only
		keyword.setText("李四");
		search.findViewById(R.id.btn_search).performClick();
		// Only the completed orders with that receiver come back, five in all.
		waitUntil(() -> rows(list).getCount() == 5);
		assertEquals("[2026000112, 2026000115, 2026000118, 2026000121, 2026000124]", sns(list).toString());
		// by order number, 17 hits: 15, then the last 2
		keyword.setText("20260001");
		search.findViewById(R.id.btn_search).performClick();
		// Seventeen order numbers match, so the first page fills its 15 rows.
		waitUntil(() -> rows(list).getCount() == 15);
		shop.failing = true; // a failed load-more asks for the same page when tried again
		footer(list).performClick();
		requestsDone();
		shop.failing = false;
		// The retry after the failure fetches the remaining 2 rows, bringing the total to 17.
		footer(list).performClick();
		waitUntil(() -> rows(list).getCount() == 17);
		assertEquals("2026000126", sns(list).get(16));
		// Page two was short, so the footer is hidden.
		assertEquals(View.GONE, footer(list).getVisibility());
		// nothing found empties the list
		keyword.setText("不存在");
		search.findViewById(R.id.btn_search).performClick();
		waitUntil(() -> rows(list).getCount() == 0);

		keyword.setText("2026000112");
		search.findViewById(R.id.btn_search).performClick();
		waitUntil(() -> rows(list).getCount() == 1);
		// Position 1 is the single result, because the header occupies position 0.
		list.performItemClick(null, 1, 0);
		ActivityController<OrderDetailActivity> screen = Robolectric.buildActivity(OrderDetailActivity.class,
				shadowOf(search).getNextStartedActivityForResult().intent).setup();
		OrderDetailActivity detail = screen.get();
		// The detail screen is ready once it shows the searched order number.
		waitUntil(() -> OrderDetailTest.text(detail, R.id.txv_order_sn).equals("2026000112"));
		assertEquals("已完成", OrderDetailTest.text(detail, R.id.txv_order_status));
		screen.pause().stop().destroy(); // stops its 15 s lock timer, which would run on into later tests
	}
}
