/*
 * Checks behaviour shared by the report screens against the report data the test server holds for
 * tenant 100000007. It covers filters narrowing rows, the no-data panel and its retry, dropped
 * connections through report.dropping, and refusals caused by removing the tenant's first user.
 * Each test opens SearchActivity for one report with openSearch, sets filters with pick or
 * pickDate, runs the search and reads the list rows as strings. Tests change the tenant data
 * before the request they mean to affect and restore it before the next one.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.ui.goods.GoodsTestBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the report screens rest on: filters, no data and retry, a dropped connection, errors. */
public class ReportRulesTest extends ReportTestBase {

	/**
	 * The tenant's live JSON; edits to it show up in the next report request.
	 */
	private JsonObject tenant() {
		return shop.data.getAsJsonObject("report").getAsJsonObject("100000007");
	}

	@Test
	public void shopAndStatusNarrowTheStockRows() {
		SearchActivity search = openSearch(0);
		pick(search, R.id.stock_store_relativelayout, "滨江店");
		assertEquals(Arrays.asList("全部", "正常", "零库存", "负库存", "低库存", "高库存"),
				pick(search, R.id.stock_status_relativelayout, "零库存"));
		// Only the three goods at 滨江店 with zero stock remain.
		assertEquals(Arrays.asList("可乐 库存数量 0瓶 可销售额 0.00 进货单价 2.10 进货成本 0.00",
				"饼干 库存数量 0盒 可销售额 0.00 进货单价 5.00 进货成本 0.00",
				"瓜子 库存数量 0袋 可销售额 0.00 进货单价 5.50 进货成本 0.00"), rows(list(search(search))));
	}

	@Test
	public void noDataShowsTheRetryViewAndRetryLoadsNewRows() {
		SearchActivity search = openSearch(1);
		// A single day, 2024-03-06, on which the seeded sales give no rows.
		pickDate(search, R.id.sale_count_time_text1, "2024-03-06");
		pickDate(search, R.id.sale_count_time_text2, "2024-03-06");
		SearchResultActivity result = search(search);
		assertTrue(noData(result));
		assertEquals(0, rows(list(result)).size());
		// Adds one sale that day: two of P07 at 8.00 make 16.00. With the 5.00 purchase price of
		// 饼干, the margin is 16.00 - 10.00 = 6.00, or 37.50%.
		tenant().getAsJsonArray("sales").add(JsonParser.parseString("{\"id\":\"T09\",\"shop\":\"S2\",\"time\":\"2024-03-06 10:00\","
				+ "\"cashier\":\"小陈\",\"member\":\"\",\"items\":[[\"P07\",2,8.0]],\"pays\":{\"A\":16.0}}"));
		// Tapping the no-data panel repeats the same search.
		result.findViewById(R.id.linear_no_data).performClick();
		waitUntil(() -> rows(list(result)).size() > 0);
		assertEquals(Arrays.asList("饼干 销量 2盒 销售额 16.00 毛利 6.00 毛利率 37.50%"), rows(list(result)));
		assertTrue(!noData(result));
	}

	@Test
	public void droppedConnectionFailsThenRetryLoads() {
		// While dropping is set, the report server drops connections instead of answering.
		report.dropping = true;
		SearchActivity search = openSearch(3);
		search.findViewById(R.id.stock_store_relativelayout).performClick();
		waitUntil(() -> "获取店铺列表失败，请检查您的网络连接".equals(ShadowToast.getTextOfLatestToast()));
		// The shop list failed, so no chooser popup opened.
		assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// The income search still runs, and with the connection dropped it ends on the no-data
		// panel.
		SearchResultActivity result = search(ReportScreensTest.dates(search));
		assertTrue(noData(result));
		report.dropping = false;
		result.findViewById(R.id.linear_no_data).performClick();
		waitUntil(() -> rows(list(result)).size() > 0);
		assertEquals(Arrays.asList("小王", "小刘", "小陈"), Arrays.asList(rows(list(result)).get(0).split(" ")[0],
				rows(list(result)).get(1).split(" ")[0], rows(list(result)).get(2).split(" ")[0]));
	}

	@Test
	public void droppedLoadMoreKeepsTheRowsAndRetriesThatPage() {
		SearchResultActivity result = search(openSearch(0));
		ListView list = list(result);
		report.dropping = true;
		TextView more = (TextView) ReportScreensTest.loadMore(list);
		more.performClick();
		// The footer label returning to its idle text marks the failed page as done.
		waitUntil(() -> more.getText().toString().equals(result.getString(R.string.upCanLoadMore)));
		// The first page's 20 rows stay, and the no-data panel is not shown.
		assertEquals(20, rows(list).size());
		assertFalse(noData(result));
		report.dropping = false;
		more.performClick();
		waitUntil(() -> rows(list).size() > 20);
		// Index 21 is the last of 22 rows, so the retried load fetched page 2.
		assertEquals("面包 库存数量 0袋 可销售额 0.00 进货单价 3.50 进货成本 0.00", rows(list).get(21));
	}

	@Test
	public void refusedLoadMoreLeavesNoTraceInTheNextRefreshOrLoadMore() {
		SearchResultActivity result = search(openSearch(0));
		ListView list = list(result);
		// Removing the first user makes the server refuse this tenant's requests; the element is
		// kept so it can be put back.
		JsonElement user = tenant().getAsJsonArray("users").remove(0);
		ReportScreensTest.loadMore(list).performClick();
		requestsDone();
		tenant().getAsJsonArray("users").add(user);
		// Pulling the list down refreshes it from page 1.
		GoodsTestBase.pull(list, 500);
		requestsDone();
		assertEquals(20, rows(list).size()); // page 1 replaces the rows
		tenant().getAsJsonArray("users").remove(0);
		// A second refused load-more. If refusals advanced the page count, the next successful one
		// would ask for page 3 and add no rows.
		ReportScreensTest.loadMore(list).performClick();
		requestsDone();
		tenant().getAsJsonArray("users").add(user);
		ReportScreensTest.loadMore(list).performClick();
		requestsDone();
		assertEquals(22, rows(list).size()); // page 2, not page 3
		assertEquals("面包 库存数量 0袋 可销售额 0.00 进货单价 3.50 进货成本 0.00", rows(list).get(21));
	}

	@Test
	public void stockFlowDetailRetriesADroppedPageAndTotalsAllRows() {
		// Adds 18 moves of P01 into S1, at 08:10 to 08:27 on 2024-03-04. With the three moves
		// already listed for 矿泉水, that makes 21 rows, one more than a page.
		for (int i = 0; i < 18; i++) {
			tenant().getAsJsonArray("moves").add(JsonParser.parseString("{\"shop\":\"S1\",\"product\":\"P01\","
					+ "\"time\":\"2024-03-04 08:" + (10 + i) + "\",\"type\":\"调入\",\"qty\":1}"));
		}
		SearchActivity search = ReportScreensTest.dates(openSearch(4));
		pick(search, R.id.stock_store_relativelayout, "西湖店");
		SearchResultActivity result = search(search);
		list(result).performItemClick(null, 1, 1); // 矿泉水
		InvocingdetailActivity detail = next(result, InvocingdetailActivity.class);
		// The first page holds 20 rows.
		waitUntil(() -> rows(list(detail)).size() == 20);
		report.dropping = true;
		ReportScreensTest.loadMore(list(detail)).performClick();
		requestsDone();
		report.dropping = false;
		ReportScreensTest.loadMore(list(detail)).performClick();
		requestsDone();
		// Row 20, the 21st, is the latest added move, so the retried page came through.
		assertEquals("调入 2024-03-04 08:27 1 0 1", rows(list(detail)).get(20));
		// The totals cover all 21 rows, not just the first page: 18 in, 3 + 2 + 1 = 6 out, and 18
		// - 6 = 12.
		assertEquals("￥18 ￥6 ￥12", text(detail, R.id.detail_jxc_purchase_text) + " "
				+ text(detail, R.id.detail_jxc_shipment_text) + " " + text(detail, R.id.detail_jxc_balance_text));
	}

	@Test
	public void refusedLoadMoreOfPurchasesRetriesThatPage() {
		JsonArray items = new JsonArray(); // one of each of the 22 products: two pages by goods
		for (JsonElement p : tenant().getAsJsonArray("products")) {
			items.add(JsonParser.parseString("[\"" + p.getAsJsonObject().get("id").getAsString() + "\",1,1.0]"));
		}
		JsonObject bought = JsonParser.parseString("{\"id\":\"G09\",\"shop\":\"S1\",\"time\":\"2024-03-03 08:00\",\"supplier\":\"杭州食品公司\"}")
				.getAsJsonObject();
		bought.add("items", items);
		// One purchase order holding every product, so the by-goods list needs 20 + 2 rows.
		tenant().getAsJsonArray("purchases").add(bought);
		SearchResultActivity result = search(ReportScreensTest.dates(openSearch(2)));
		ListView list = list(result);
		assertEquals(20, rows(list).size());
		JsonElement user = tenant().getAsJsonArray("users").remove(0); // the next page is refused
		TextView more = (TextView) ReportScreensTest.loadMore(list);
		// Counts the requests so far. The wait below needs a new request, because the idle footer
		// text is already showing and would otherwise end the wait at once.
		int asked = report.requests.size();
		more.performClick();
		waitUntil(() -> report.requests.size() > asked && more.getText().toString().equals(result.getString(R.string.upCanLoadMore)));
		// The refused page adds nothing; the retry then adds the last two rows.
		assertEquals(20, rows(list).size());
		tenant().getAsJsonArray("users").add(user);
		more.performClick();
		waitUntil(() -> rows(list).size() > 20);
		assertEquals(22, rows(list).size());
	}

	@Test
	public void serverRefusalIsShownAndReleasesTheScreen() {
		// Removing the user before the screen opens means the very first search is refused.
		tenant().getAsJsonArray("users").remove(0);
		SearchActivity search = openSearch(3);
		search.findViewById(R.id.stock_search_button).performClick();
		SearchResultActivity result = next(search, SearchResultActivity.class);
		// The server's refusal text is shown as the toast.
		waitUntil(() -> "无权查看该商户的报表".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(list(result)).size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog
		assertTrue(noData(result)); // the retry panel
	}
}
