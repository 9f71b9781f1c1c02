/*
 * Checks each report's rows and totals against the test server's seeded data, one test per report
 * type chosen by openSearch's index. loadMore and dates are shared helpers that ReportRulesTest
 * also uses. dates sets the range 2024-03-01 to 2024-03-05, and loadMore finds the footer that
 * asks for the next page.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.view.PieChartView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.xclcharts.chart.PieData;

/** Each report screen from the store's grid, through SearchActivity, against the stand-in. */
public class ReportScreensTest extends ReportTestBase {

	/** The "load more" footer of an XListView, or null when it is hidden. */
	static View loadMore(ListView list) {
		// The adapter wraps the rows with header and footer views. The last position is the
		// footer, and its first child is the load-more view.
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		View more = ((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(0);
		// Null once the footer is hidden, which is how the tests see that the last page was
		// reached.
		return more.getVisibility() == View.VISIBLE ? more : null;
	}

	protected static SearchActivity dates(SearchActivity search) {
		pickDate(search, R.id.sale_count_time_text1, "2024-03-01");
		pickDate(search, R.id.sale_count_time_text2, "2024-03-05");
		return search;
	}

	@Test
	public void stockPagesByTwentyRows() {
		SearchResultActivity result = search(openSearch(0));
		ListView list = list(result);
		List<String> rows = rows(list);
		assertEquals(20, rows.size());
		// 160 bottles at 1.20 cost 192.00, and 320.00 of sales value is 2.00 a bottle.
		assertEquals("矿泉水 库存数量 160瓶 可销售额 320.00 进货单价 1.20 进货成本 192.00", rows.get(0));
		loadMore(list).performClick();
		waitUntil(() -> rows(list).size() > 20);
		// The second page adds two rows, 22 in all, and after it the footer is hidden.
		assertEquals(22, rows(list).size());
		assertEquals("面包 库存数量 0袋 可销售额 0.00 进货单价 3.50 进货成本 0.00", rows(list).get(21));
		assertEquals(null, loadMore(list));
	}

	@Test
	public void purchasesBySupplier() {
		SearchActivity search = dates(openSearch(2));
		pick(search, R.id.stock_count_relativelayout, "按供应商统计");
		// Amount over quantity gives the unit price: 180.00 / 60 = 3.00 and 225.00 / 60 = 3.75.
		assertEquals(Arrays.asList("杭州食品公司 数量 60 单价 3.00 金额 180.00", "杭州日化 数量 60 单价 3.75 金额 225.00"),
				rows(list(search(search))));
	}

	@Test
	public void incomeByCashierWithPaymentColumns() {
		SearchResultActivity result = search(dates(openSearch(3)));
		// Each total is the sum of its payment columns, for example 12.5 + 16.00 + 14.00 = 42.5.
		assertEquals(Arrays.asList(
				"小王 销售额 42.5 现金 12.5 银联卡 0.00 微信 16.00 支付宝 0.00 储值卡 14.00 积分 0.00 代金券 0.00",
				"小刘 销售额 105.9 现金 4.9 银联卡 0.00 微信 60.00 支付宝 41.00 储值卡 0.00 积分 0.00 代金券 0.00",
				"小陈 销售额 60.0 现金 20.0 银联卡 6.00 微信 0.00 支付宝 16.00 储值卡 0.00 积分 3.00 代金券 15.00"),
				rows(list(result)));
	}

	@Test
	public void invoicingRowOpensItsOwnDetail() {
		SearchActivity search = dates(openSearch(4));
		pick(search, R.id.stock_store_relativelayout, "西湖店");
		SearchResultActivity result = search(search);
		ListView list = list(result);
		// Closing stock is opening plus in minus out: 126 + 0 - 6 = 120.
		assertEquals("矿泉水 期初 126 入库 0 出库 6 结存 120", rows(list).get(0));
		list.performItemClick(null, 1, 1); // the first row, under the list's header
		InvocingdetailActivity detail = next(result, InvocingdetailActivity.class);
		waitUntil(() -> rows(list(detail)).size() > 0);
		assertEquals(Arrays.asList("销售 2024-03-01 09:15 0 3 -3", "销售 2024-03-03 12:20 0 2 -2", "盘点 2024-03-03 21:00 0 1 -1"),
				rows(list(detail)));
		// The detail totals match the three rows: 0 in, 3 + 2 + 1 = 6 out, balance -6.
		assertEquals("￥0 ￥6 ￥-6", text(detail, R.id.detail_jxc_purchase_text) + " "
				+ text(detail, R.id.detail_jxc_shipment_text) + " " + text(detail, R.id.detail_jxc_balance_text));
	}

	@Test
	public void analysisByWeekdayDrawsTheChosenMetric() throws Exception {
		SearchActivity search = dates(openSearch(5));
		pick(search, R.id.stock_count_relativelayout, "按星期统计");
		pick(search, R.id.chart_relativelayout, "销售额");
		SearchResultActivity result = search(search);
		List<String> rows = rows(list(result));
		// 2024-03-01 to 2024-03-05 runs Friday to Tuesday, five days with one row each.
		assertEquals(5, rows.size());
		// The average ticket is sales over customers: 80.90 / 2 = 40.45.
		assertEquals("星期二 客流量 2 销售额 80.90 客单价 40.45 品类数 5", rows.get(1));
		// The list's first header view holds the pie chart.
		ViewGroup head = (ViewGroup) ((HeaderViewListAdapter) list(result).getAdapter()).getView(0, null, null);
		// PieChartView keeps its slices in the private field chartData, so the test reads it by
		// reflection.
		Field data = PieChartView.class.getDeclaredField("chartData");
		data.setAccessible(true);
		List<String> slices = new ArrayList<String>();
		for (Object slice : (List<?>) data.get(head.getChildAt(0))) {
			slices.add(((PieData) slice).getLabel() + String.format(" %.2f", ((PieData) slice).getPercentage()));
		}
		// Slices run Monday first, not in date order, each as that day's share of sales in
		// percent.
		assertEquals(Arrays.asList("星期一 8.64", "星期二 38.82", "星期五 13.68", "星期六 32.15", "星期日 6.72"), slices);
		// A positive height shows the chart header was given room.
		assertTrue(head.getLayoutParams().height > 0);
		assertFalse(noData(result));
	}
}
