/*
 * Checks the report filter screen for the sales report: the date format, which rows are shown, the
 * shop and category choices, and the extras handed to SearchResultActivity. It also checks that an
 * end date before the begin date is refused.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;

import com.bravetec.lib.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The report filter (dates, shop, category, dimension) and the bundle it hands on. */
public class ReportSearchTest extends ReportTestBase {

	@Test
	public void filtersGoToTheSalesReport() {
		SearchActivity search = openSearch(1);
		pickDate(search, R.id.sale_count_time_text1, "2024-03-01");
		pickDate(search, R.id.sale_count_time_text2, "2024-03-05");
		assertEquals("2024年03月01日", text(search, R.id.sale_count_time_text1));
		// The sales report hides the status and chart rows.
		assertEquals(View.GONE, search.findViewById(R.id.linear_status).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.linear_chart).getVisibility());
		assertEquals(Arrays.asList("全部", "西湖店", "滨江店"), pick(search, R.id.stock_store_relativelayout, "西湖店"));
		assertEquals(Arrays.asList("全部", "饮料", "零食", "日用"), pick(search, R.id.stock_class_relativelayout, "饮料"));
		pick(search, R.id.stock_count_relativelayout, "按商品统计");
		assertEquals("西湖店", text(search, R.id.stock_store_text));
		SearchResultActivity result = search(search);
		Bundle b = result.getIntent().getExtras();
		// Dates are passed as yyyyMMdd, and shop and category by id (西湖店 is S1, 饮料 is C1). The
		// by-goods dimension is passed as 1, followed by the tenant id.
		assertEquals("ENTRY_SALE 20240301 20240305 S1 C1 1 100000007", String.join(" ", b.getString("entry"),
				b.getString("beginDate"), b.getString("endDate"), b.getString("shopId"), b.getString("sortId"),
				b.getString("reportType"), b.getString("tenantId")));
		// Only drinks at 西湖店 are listed; 10.00 of sales with a 4.00 margin is 40.00%.
		assertEquals(Arrays.asList("矿泉水 销量 5瓶 销售额 10.00 毛利 4.00 毛利率 40.00%",
				"可乐 销量 2瓶 销售额 6.00 毛利 1.80 毛利率 30.00%"), rows(list(result)));
	}

	@Test
	public void endBeforeBeginIsRefused() {
		SearchActivity search = openSearch(2);
		pickDate(search, R.id.sale_count_time_text1, "2024-03-05");
		pickDate(search, R.id.sale_count_time_text2, "2024-03-01");
		search.findViewById(R.id.stock_search_button).performClick();
		assertEquals("请选择正确的时间", ShadowToast.getTextOfLatestToast());
		// No activity was started, so the search never ran.
		assertNull(shadowOf(search).getNextStartedActivity());
	}
}
