/*
 * Drives GoodsShelvesActivity's list of model rows under Robolectric. The tests tap the add-model
 * button to append rows, type into each row's model, price and stock fields, and remove a row with
 * its close button. rows() then reads every row back, skipping the list's header at child 0. The
 * second test adds 30 rows and scrolls to the end and back so that row views are reused, then
 * checks that the first row still shows its own text.
 */
package com.dalnovex.tiaohuo.ui.goods;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.ui.GoodsShelvesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The model, price and stock rows of GoodsShelvesActivity (nothing starts it: by intent). */
public class GoodsShelvesTest extends AppTestBase {

	/**
	 * Reads only the children that are laid out at the moment, so rows scrolled off screen are
	 * missing from the result.
	 */
	static List<List<String>> rows(ListView list) {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 1; i < list.getChildCount(); i++) { // 0: the header
			rows.add(texts(list.getChildAt(i)));
		}
		return rows;
	}

	@Test
	public void rowsAreAddedTypedAndRemoved() {
		GoodsShelvesActivity shelves = Robolectric.buildActivity(GoodsShelvesActivity.class).setup().get();
		ListView list = shelves.findViewById(R.id.goods_shelves_list);
		shelves.findViewById(R.id.goods_add_model_text).performClick();
		shelves.findViewById(R.id.goods_add_model_text).performClick();
		// Two taps give two rows, and with the header that makes 3 children.
		waitUntil(() -> list.getChildCount() == 3);
		String[][] typed = { { "大盒", "20", "5" }, { "小盒", "10", "8" } };
		int[] ids = { R.id.item_add_goods_model_edit, R.id.item_add_goods_price_edit, R.id.item_add_goods_stock_edit };
		for (int row = 0; row < 2; row++) {
			for (int i = 0; i < 3; i++) {
				// row + 1 steps over the header, so typed row 0 goes into child 1 and typed row 1
				// into child 2.
				PublishGoodsTest.set(list.getChildAt(row + 1), ids[i], typed[row][i]);
			}
		}
		// Closes the "大盒" row, which leaves the header and the "小盒" row.
		list.getChildAt(1).findViewById(R.id.goods_close_model).performClick();
		waitUntil(() -> list.getChildCount() == 2);
		assertEquals(Arrays.asList(Arrays.asList(typed[1])), rows(list));
		shelves.findViewById(R.id.goods_add_model_text).performClick();
		waitUntil(() -> list.getChildCount() == 3);
		// The new row must come back with no texts, so the removed row's typing must not show up
		// in the view it gets.
		assertEquals(Arrays.asList(Arrays.asList(typed[1]), Arrays.asList()), rows(list));
	}

	@Test
	public void recycledRowsKeepEachRowsText() {
		GoodsShelvesActivity shelves = Robolectric.buildActivity(GoodsShelvesActivity.class).setup().get();
		ListView list = shelves.findViewById(R.id.goods_shelves_list);
		for (int i = 0; i < 30; i++) {
			shelves.findViewById(R.id.goods_add_model_text).performClick();
		}
		// Waits until rows are laid out and the last position (30: the header plus 30 rows makes
		// positions 0 to 30) is off screen, so scrolling has to reuse views.
		waitUntil(() -> list.getChildCount() > 1 && list.getLastVisiblePosition() < 30);
		PublishGoodsTest.set(list.getChildAt(1), R.id.item_add_goods_model_edit, "大盒");
		// down to the last row and back: the first rows' views show later rows meanwhile
		while (list.getLastVisiblePosition() < 30) {
			list.scrollListBy(100);
		}
		while (list.getFirstVisiblePosition() > 0) {
			list.scrollListBy(-100);
		}
		// Once the first visible position is 0 again, child 1 is once more the first row.
		assertEquals(Arrays.asList("大盒"), texts(list.getChildAt(1)));
	}
}
