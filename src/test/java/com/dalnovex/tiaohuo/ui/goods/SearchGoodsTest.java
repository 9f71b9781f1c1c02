/*
 * Opens the search screen from my goods, checks that an empty keyword is refused, then searches by
 * name and by number and acts on results from the same sheet. Results are the user's own on-sale
 * goods, newest first. A product deleted on the server behind the screen's back makes the delete
 * fail and leaves the list as it was.
 */
package com.dalnovex.tiaohuo.ui.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.ListView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.ui.MyGoodsActivity;
import com.dalnovex.tiaohuo.ui.SearchGoodsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Keyword search of own goods of the open tab, with the same sheet. */
public class SearchGoodsTest extends GoodsTestBase {

	@Test
	public void searchesOwnGoodsOfTheTabAndTogglesFromTheSheet() throws Exception {
		MyGoodsActivity goods = openMyGoods();
		goods.findViewById(R.id.relative_search).performClick();
		SearchGoodsActivity search = next(goods, SearchGoodsActivity.class);
		ListView list = search.findViewById(R.id.listview);
		EditText keyword = search.findViewById(R.id.edt_search);
		// An empty keyword gives a toast and sends nothing.
		search.findViewById(R.id.btn_search).performClick();
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());

		keyword.setText("饼干"); // not the other shop's 别家饼干
		search.findViewById(R.id.btn_search).performClick();
		// Only product 4 matches among the user's goods.
		waitUntil(() -> ids(list).equals(Arrays.asList(4)));
		keyword.setText("sn01"); // by number, on sale only (SN018, SN019 are off shelf)
		search.findViewById(R.id.btn_search).performClick();
		// The eight matches fit on one page.
		waitUntil(() -> ids(list).equals(Arrays.asList(17, 16, 15, 14, 13, 12, 11, 10)));
		assertFalse("last page", loadMore(list));

		keyword.setText("可乐");
		search.findViewById(R.id.btn_search).performClick();
		waitUntil(() -> ids(list).equals(Arrays.asList(3, 2, 1)));
		// Row 0 is product 3; taking it off sale drops it from the results.
		opt(list, 0, R.id.linear_opt);
		waitUntil(() -> ids(list).equals(Arrays.asList(2, 1)));
		assertFalse(product(3).get("isMarketable").getAsBoolean());
		shop.data.getAsJsonArray("products").remove(product(2)); // deleted on another device
		// Row 0 is now product 2, which no longer exists on the server.
		opt(list, 0, R.id.linear_del);
		waitUntil(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the results are unchanged.
		assertEquals(Arrays.asList(2, 1), ids(list));
	}
}
