/*
 * Drives the area pickers under Robolectric against the test shop server of AppTestBase, tapping
 * rows by their visible name and checking where each tap leads. The list fills from server replies
 * after each tap, so every tap first waits for the expected first row of the new level. The
 * helpers build each row straight from the wrapped adapter rather than from the laid-out list, so
 * they do not depend on layout. Tests check the result intent a leaf sends back, what the back key
 * lists, and the server's message for an area that no longer exists.
 */
package com.dalnovex.tiaohuo.ui;

import static com.dalnovex.tiaohuo.ui.MineTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The area picker (SelectAreaActivity) and its orphan copy SelectTypeActivity. */
public class AreaTest extends AppTestBase {

	/** The picker's own adapter (the list wraps it with its pull header and footer). */
	static ListAdapter adapter(Activity picker) {
		// getAdapter returns the HeaderViewListAdapter around the picker's adapter, so the cast
		// throws ClassCastException if the list carries no wrapper.
		return ((HeaderViewListAdapter) ((ListView) picker.findViewById(R.id.listview)).getAdapter()).getWrappedAdapter();
	}

	/**
	 * Builds each row fresh with getView(i, null, null), with no recycled view and no parent, and
	 * reads its text; rows must therefore be plain TextViews. An empty adapter gives an empty
	 * list.
	 */
	static List<String> rows(Activity picker) {
		ListAdapter adapter = adapter(picker);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((TextView) adapter.getView(i, null, null)).getText().toString());
		}
		return names;
	}

	/** Taps the row named name once the list shows first (as the list builds its rows). */
	static void tap(Activity picker, String first, String name) {
		// The old level's rows stay visible until the reply arrives, so matching the first row
		// tells the levels apart. For example, after 浙江省 is tapped the list still starts with 浙江省
		// until the cities arrive with 杭州市 first.
		waitUntil(() -> rows(picker).size() > 0 && rows(picker).get(0).equals(first));
		ListView list = (ListView) picker.findViewById(R.id.listview);
		// name must be among the rows; indexOf gives -1 otherwise, and that position goes straight
		// to getView.
		int i = rows(picker).indexOf(name);
		// The row is built outside the ListView and clicked directly, so this relies on getView
		// attaching the click handler to each row.
		TextView row = (TextView) adapter(picker).getView(i, null, list);
		assertEquals(name, row.getText().toString());
		row.performClick();
	}

	@Test
	public void profileAreaGoesDownToALeafAndIsSaved() {
		// The profile saves the picked area to the logged-in user, so the test logs in first.
		login("13800000000", "123456");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.findViewById(R.id.profile_locationRl).performClick();
		// The profile opens the picker for a result; its intent and request code are kept so the
		// result can be handed back to the profile later.
		IntentForResult asked = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(6, asked.requestCode);
		// The picker is built from the profile's own intent, so it starts the way the profile
		// opened it.
		SelectAreaActivity picker = Robolectric.buildActivity(SelectAreaActivity.class, asked.intent).setup().get();
		tap(picker, "浙江省", "浙江省");
		tap(picker, "杭州市", "杭州市");
		// the back key steps up to the cities, not out of the picker
		waitUntil(() -> rows(picker).size() > 0 && rows(picker).get(0).equals("西湖区"));
		// onKeyDown is called directly, so the picker's own back handling runs without a window
		// dispatching the key.
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("杭州市", rows(picker).get(0));
		assertFalse(picker.isFinishing());
		tap(picker, "杭州市", "杭州市");
		// 上城区 is a district with nothing under it, so tapping it finishes the picker.
		tap(picker, "西湖区", "上城区");
		waitUntil(picker::isFinishing);
		ShadowActivity result = shadowOf(picker);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		// The id is the tapped district's id as a string, and the name joins province, city and
		// district with no separator.
		assertEquals("4", result.getResultIntent().getStringExtra("id"));
		assertEquals("浙江省杭州市上城区", result.getResultIntent().getStringExtra("name"));

		// receiveResult sends the picker's result to the profile's onActivityResult. The save
		// reaches the server asynchronously, which is why the next step polls the server's user
		// record until its area id is 4.
		shadowOf(profile).receiveResult(asked.intent, Activity.RESULT_OK, result.getResultIntent());
		waitUntil(() -> shop.users().getAsJsonObject("13800000000").getAsJsonObject("area").get("id").getAsInt() == 4);
		assertEquals("浙江省杭州市上城区", text(profile, R.id.profile_locationTv));
	}

	@Test
	public void orphanTypePickerDoesTheSameAndShowsTheServersMessage() {
		// Built without an intent, since nothing in the app starts this picker.
		SelectTypeActivity picker = Robolectric.buildActivity(SelectTypeActivity.class).setup().get();
		tap(picker, "浙江省", "浙江省");
		// 宁波市 disappears from the server before it is tapped
		waitUntil(() -> rows(picker).get(0).equals("杭州市"));
		// The server's live area data is edited after the cities are drawn, so the row is still
		// shown but the server no longer has the entry at index 4.
		JsonArray areas = shop.data.getAsJsonArray("areas");
		areas.remove(4);
		tap(picker, "杭州市", "宁波市");
		// The server's message arrives asynchronously as a toast; the picker stays open on the
		// city level, which is why the next tap expects 杭州市 first.
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("区域不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());
		tap(picker, "杭州市", "杭州市");
		tap(picker, "西湖区", "西湖区");
		waitUntil(picker::isFinishing);
		// The result carries the same id and name fields as SelectAreaActivity's result; here the
		// id is 3 for 西湖区.
		assertEquals("3", shadowOf(picker).getResultIntent().getStringExtra("id"));
		assertEquals("浙江省杭州市西湖区", shadowOf(picker).getResultIntent().getStringExtra("name"));
	}

	@Test
	public void backFromAnotherBranchListsThatBranch() {
		SelectAreaActivity picker = Robolectric.buildActivity(SelectAreaActivity.class).setup().get();
		tap(picker, "浙江省", "浙江省");
		waitUntil(() -> rows(picker).get(0).equals("杭州市"));
		// Back from 浙江省's cities returns to the provinces, so 福建省 can be tapped on a list that
		// starts with 浙江省.
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tap(picker, "浙江省", "福建省");
		tap(picker, "厦门市", "厦门市");
		waitUntil(() -> rows(picker).get(0).equals("思明区"));
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back from 厦门市's districts lists 福建省's cities, not 浙江省's cities seen earlier; the served
		// data gives 福建省 a single city.
		assertEquals("[厦门市]", rows(picker).toString());
	}

	@Test
	public void orphanTypePickerBackStaysOnTheCurrentBranch() {
		SelectTypeActivity picker = Robolectric.buildActivity(SelectTypeActivity.class).setup().get();
		// One event object is reused for every back press, since onKeyDown only reads it.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		tap(picker, "浙江省", "浙江省");
		waitUntil(() -> rows(picker).get(0).equals("杭州市"));
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		tap(picker, "浙江省", "福建省");
		tap(picker, "厦门市", "厦门市");
		waitUntil(() -> rows(picker).get(0).equals("思明区"));
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(Arrays.asList("厦门市"), rows(picker));
		// A further back press returns to the full province list.
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(Arrays.asList("浙江省", "福建省"), rows(picker));
	}
}
