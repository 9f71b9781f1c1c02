package com.dalnovex.tiaohuo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.helper.view.PopuWindowHelper;
import com.dalnovex.tiaohuo.view.YYYYmmDD;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.report.ReportServer;

/** Report screens: the report server stand-in at the user's hostname/port, reached from the store. */
public abstract class ReportTestBase extends AppTestBase {
	protected ReportServer report;

	@Before
	public void startReports() throws Exception {
		report = new ReportServer(0, shop.data);
		report.start();
		shop.users().getAsJsonObject("13800000000").addProperty("hostname", "127.0.0.1");
		shop.users().getAsJsonObject("13800000000").addProperty("port", String.valueOf(report.port()));
		PopuWindowHelper.clean();
	}

	@After
	public void stopReports() {
		report.stop();
	}

	/** Logs in, opens the store and taps its report grid cell; returns SearchActivity. */
	protected SearchActivity openSearch(int cell) {
		login("13800000000", "123456");
		StoreActivity store = StoreActivityTest.start(); // once its fragment, which holds the grid, is up
		GridView grid = (GridView) store.findViewById(R.id.myshop_gridview);
		grid.performItemClick(null, cell, cell);
		return next(store, SearchActivity.class);
	}

	/** Picks a date through the date dialog of the field viewId ("2024-03-01"). */
	protected static void pickDate(Activity a, int viewId, String date) {
		a.findViewById(viewId).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((YYYYmmDD) dialog.findViewById(R.id.yYYYmmDD1)).setDate(date);
		dialog.findViewById(R.id.txv_sure).performClick();
	}

	/** Taps a filter row, waits for its popup and picks the row named name; returns the popup's names. */
	protected static List<String> pick(Activity a, int rowId, String name) {
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		a.findViewById(rowId).performClick();
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before);
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.listview_popupwindow_list);
		List<String> names = rows(list);
		list.performItemClick(null, names.indexOf(name), 0);
		return names;
	}

	/** Taps 查询 and brings up the result screen once its first reply is shown. */
	protected static SearchResultActivity search(SearchActivity search) {
		search.findViewById(R.id.stock_search_button).performClick();
		SearchResultActivity result = next(search, SearchResultActivity.class);
		waitUntil(() -> rows(list(result)).size() > 0 || noData(result));
		return result;
	}

	protected static ListView list(Activity a) {
		View v = a.findViewById(R.id.listview);
		return (ListView) (v != null ? v : a.findViewById(R.id.detailed_jxc_list));
	}

	protected static boolean noData(Activity a) {
		View v = a.findViewById(R.id.linear_no_data);
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	/** The texts of each data row of a list (headers and footers left out), joined by spaces. */
	protected static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(String.join(" ", texts(adapter.getView(i, null, list))));
		}
		return out;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
