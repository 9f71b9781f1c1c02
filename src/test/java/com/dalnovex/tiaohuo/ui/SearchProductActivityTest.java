/*
 * Tests keyword search of the purchase catalogue, started from whichever catalogue tab is shown.
 * ShopActivityTest.open brings up the catalogue. search() taps its search bar to start
 * SearchProductActivity. list() types a keyword, presses search and returns the ListView of the
 * ShopListFragment the search screen holds. Rows arrive asynchronously, so every check polls with
 * waitUntil. A server hit counter shows that opening the search screen fetches nothing by itself.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.ui.fragment.ShopListFragment;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Keyword search of the purchase catalogue, within the tab it was opened from. */
public class SearchProductActivityTest extends AppTestBase {

	/**
	 * Returns the SearchProductActivity that the tap on the search bar started, as picked up by
	 * next.
	 */
	private static SearchProductActivity search(ShopActivity catalogue) {
		catalogue.findViewById(R.id.relative_search).performClick();
		return next(catalogue, SearchProductActivity.class);
	}

	/**
	 * The returned list may still be empty when this returns. The test keeps the list from its
	 * first call and expects later keywords on the same screen to refill that same list.
	 */
	private static ListView list(SearchProductActivity search, String keyword) {
		((EditText) search.findViewById(R.id.edt_search)).setText(keyword);
		search.findViewById(R.id.btn_search).performClick();
		ShopListFragment f = (ShopListFragment) search.getSupportFragmentManager().findFragmentByTag(ShopListFragment.TAG);
		return (ListView) f.getView().findViewById(R.id.listview);
	}

	@Test
	public void searchFindsByNameWithinTheTab() {
		ShopActivity catalogue = ShopActivityTest.open();
		catalogue.findViewById(R.id.indicator_all).performClick();
		waitUntil(() -> ShopActivityTest.names(ShopActivityTest.list(catalogue, 4)).size() > 0);
		SearchProductActivity search = search(catalogue);
		// nothing is fetched before the first search
		assertEquals(2, (int) shop.hits.get("ajax/product/list.jhtml"));
		ListView list = list(search, "农夫山泉");
		waitUntil(() -> ShopActivityTest.names(list).size() == 2);
		assertEquals(Arrays.asList("农夫山泉 饮用天然水 550ml", "农夫山泉 饮用天然水 550ml×24 整箱"), ShopActivityTest.names(list));
		// a new keyword replaces the rows; no match leaves the list empty
		list(search, "可乐");
		waitUntil(() -> ShopActivityTest.names(list).equals(Collections.singletonList("可口可乐 330ml 罐装")));
		list(search, "牛奶");
		waitUntil(() -> ShopActivityTest.names(list).isEmpty());

		// from the favourites tab only the favourite bottle matches
		catalogue.findViewById(R.id.indicator_favorite).performClick();
		// The search screen opened from the favourites tab only searches favourites, so the same
		// keyword that found two bottles now finds one.
		SearchProductActivity favourites = search(catalogue);
		ListView found = list(favourites, "农夫山泉");
		waitUntil(() -> ShopActivityTest.names(found).size() > 0);
		assertEquals(Collections.singletonList("农夫山泉 饮用天然水 550ml"), ShopActivityTest.names(found));
	}
}
