/*
 * Tests AddStoresActivity, reached from StoreInfoActivity's list, for adding a default centre,
 * editing an existing one, and refusals from validation, location and the server. Results are
 * checked through toasts and through shop.data, the server's live JSON, where user 13800000000's
 * deliveryCenters start with two entries. The location fix is taken from the amap.* system
 * properties set in AppTestBase.startShop, so clearing amap.lat makes it fail.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class AddStoresActivityTest extends AppTestBase {

	/** Store info's list row at position (the last one is the "add" footer) opens AddStoresActivity. */
	private static AddStoresActivity open(int position) {
		StoreInfoActivity info = StoreInfoActivityTest.storeInfo();
		ListView list = StoreInfoActivityTest.list(info);
		// A negative position picks the last row, the add footer; the row's own click listener
		// opens the screen, not the list's item click.
		list.getAdapter().getView(position < 0 ? list.getCount() - 1 : position, null, list).performClick();
		return next(info, AddStoresActivity.class);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void pickArea(AddStoresActivity add, String id, String name) {
		add.findViewById(R.id.linear_area).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(SelectAreaActivity.class.getName(), picker.intent.getComponent().getClassName());
		// Hands back what SelectAreaActivity would return, id and name extras, without running
		// that screen.
		shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("name", name));
	}

	private static String submit(AddStoresActivity add) {
		// Cleared first so the wait below sees only this submit's toast.
		ShadowToast.reset();
		add.findViewById(R.id.add_store_button).performClick();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private JsonArray centers() {
		// Read fresh on each call, so it reflects what the requests have changed on the server.
		return shop.data.getAsJsonObject("deliveryCenters").getAsJsonArray("13800000000");
	}

	@Test
	public void addsADefaultCentreWithAreaAndFix() {
		AddStoresActivity add = open(-1);
		type(add, R.id.add_store_code_edit, "DC003");
		type(add, R.id.add_store_abbreviation_edit, "拱墅店");
		pickArea(add, "5", "浙江省杭州市拱墅区");
		assertEquals("浙江省杭州市拱墅区", ((TextView) add.findViewById(R.id.add_store_area_text)).getText().toString());
		type(add, R.id.add_store_address_edit, "莫干山路1号");
		add.findViewById(R.id.add_store_gps_button).performClick();
		waitUntil(() -> "定位成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNotEquals("", ((TextView) add.findViewById(R.id.add_store_gps_text)).getText().toString());
		add.findViewById(R.id.linear_default).performClick();
		assertEquals("操作成功", submit(add));
		assertTrue(add.isFinishing());
		// Index 2 because the new centre follows the two existing ones, and its latitude must
		// match amap.lat.
		JsonObject c = centers().get(2).getAsJsonObject();
		assertEquals("DC003", c.get("sn").getAsString());
		assertEquals(5, c.getAsJsonObject("area").get("id").getAsInt());
		assertEquals(30.274, c.getAsJsonObject("location").get("lat").getAsDouble(), 1e-9);
		assertTrue(c.get("isDefault").getAsBoolean());
		// Making the new centre default clears the old default and points the user's deliveryId at
		// centre "3".
		assertFalse(centers().get(0).getAsJsonObject().get("isDefault").getAsBoolean());
		assertEquals("3", shop.users().getAsJsonObject("13800000000").get("deliveryId").getAsString());
	}

	@Test
	public void editingKeepsTheCodeAndTheDefaultFlag() {
		AddStoresActivity edit = open(0);
		assertEquals("DC001", ((EditText) edit.findViewById(R.id.add_store_code_edit)).getText().toString());
		// DC001 is the default centre in the data, and editing must keep both the code and the
		// flag.
		assertTrue(((CheckBox) edit.findViewById(R.id.check)).isChecked());
		type(edit, R.id.add_store_abbreviation_edit, "西湖总店");
		assertEquals("操作成功", submit(edit));
		// Editing changes the entry in place: the count stays 2 and its area id stays 3.
		assertEquals(2, centers().size());
		JsonObject c = centers().get(0).getAsJsonObject();
		assertEquals("DC001", c.get("sn").getAsString());
		assertEquals("西湖总店", c.get("name").getAsString());
		assertEquals(3, c.getAsJsonObject("area").get("id").getAsInt());
		assertTrue(c.get("isDefault").getAsBoolean());
	}

	@Test
	public void missingFieldsFailedFixAndServerRefusalKeepTheScreen() throws Exception {
		AddStoresActivity add = open(-1);
		type(add, R.id.add_store_code_edit, "DC002");
		assertEquals("请输入简称", submit(add));
		type(add, R.id.add_store_abbreviation_edit, "滨江二店");
		assertEquals("请选择区域", submit(add));
		pickArea(add, "4", "浙江省杭州市滨江区");
		type(add, R.id.add_store_address_edit, "江南大道300号");
		// no fix: failures in the first 5 s are ignored, a later one ends the attempt
		System.clearProperty("amap.lat");
		ShadowToast.reset();
		add.findViewById(R.id.add_store_gps_button).performClick();
		// 2.1 s of looper time stays inside the 5 s window in which failed fixes are ignored, so
		// no toast yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(0, ShadowToast.shownToastCount());
		// A real sleep is required because looper time alone does not move the wall clock the app
		// compares against.
		Thread.sleep(5000); // the app reads the wall clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Four more seconds pass with still one toast, showing that no further attempts were made.
		assertEquals(1, ShadowToast.shownToastCount()); // the attempt stopped
		assertEquals("请定位经纬度", submit(add));
		// the server refuses a code another centre has
		System.setProperty("amap.lat", "30.208");
		add.findViewById(R.id.add_store_gps_button).performClick();
		waitUntil(() -> "定位成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("操作失败", submit(add));
		assertFalse(add.isFinishing());
		assertEquals(2, centers().size());
	}
}
