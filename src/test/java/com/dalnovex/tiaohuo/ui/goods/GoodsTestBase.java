package com.dalnovex.tiaohuo.ui.goods;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.adapter.GoodAdapter;
import com.dalnovex.tiaohuo.model.GoodBean;
import com.dalnovex.tiaohuo.ui.MyGoodsActivity;
import com.dalnovex.tiaohuo.ui.StoreActivity;
import com.dalnovex.tiaohuo.ui.fragment.GoodFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the goods tests. */
public abstract class GoodsTestBase extends AppTestBase {

	/** Logs in and opens my goods from the store screen, as the user does. */
	static MyGoodsActivity openMyGoods() throws Exception {
		// windows made from now on are in touch mode, as on a device the user touches
		Object thread = RuntimeEnvironment.getActivityThread();
		((Instrumentation) thread.getClass().getMethod("getInstrumentation").invoke(thread)).setInTouchMode(true);
		login("13800000000", "123456");
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		waitUntil(() -> store.findViewById(R.id.linear_good_manage) != null);
		store.findViewById(R.id.linear_good_manage).performClick();
		return next(store, MyGoodsActivity.class);
	}

	static ListView list(MyGoodsActivity goods, int type) {
		return goods.getSupportFragmentManager().findFragmentByTag(GoodFragment.TAG + type).getView().findViewById(R.id.listview);
	}

	static List<GoodBean> rows(ListView list) {
		return ((GoodAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getList();
	}

	static List<Integer> ids(ListView list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (GoodBean good : rows(list)) {
			ids.add(good.getId());
		}
		return ids;
	}

	/** Taps row i and then an option of the sheet. */
	static void opt(ListView list, int i, int option) {
		list.performItemClick(null, i + 1, 0);
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
	}

	/** Taps the "load more" footer; false when it is off. */
	static boolean loadMore(ListView list) {
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		return footer.getChildAt(0).performClick();
	}

	/** Pulls the list down by dy pixels with the finger, in touch mode as on a device. */
	public static void pull(ListView list, int dy) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
	}

	JsonObject product(int id) {
		for (JsonElement e : shop.data.getAsJsonArray("products")) {
			if (e.getAsJsonObject().get("id").getAsInt() == id) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}
}
