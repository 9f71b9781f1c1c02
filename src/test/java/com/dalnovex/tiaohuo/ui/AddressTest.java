/*
 * Tests AddressManageActivity after login, in mode 0 (manage: add, edit, delete) and mode 1 (pick
 * one address), with its screens shown as tagged fragments in linear_container. shown waits until
 * a fragment is resumed and attached, and list waits until the address list holds a given row
 * count, since both arrive asynchronously. Assertions read shop.data's addresses for 13800000000,
 * which start with two entries; MineTest and AreaTest helpers fill fields, tap and read toasts.
 */
package com.dalnovex.tiaohuo.ui;

import static com.dalnovex.tiaohuo.ui.MineTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.ui.fragment.AddAddressFragment;
import com.dalnovex.tiaohuo.ui.fragment.AddressFragment;
import com.dalnovex.tiaohuo.ui.fragment.AddressModifyFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Receiver addresses: list, add (locate, community picker), edit, delete, pick. */
public class AddressTest extends AppTestBase {
	private AddressManageActivity manage;

	private AddressManageActivity open(int mode) {
		// Logging in first gives the activity a session for the user whose addresses the server
		// holds.
		login("13800000000", "123456");
		return Robolectric.buildActivity(AddressManageActivity.class, new Intent().putExtra("mode", mode)).setup().get();
	}

	private void shown(String tag) {
		waitUntil(() -> {
			Fragment f = manage.getSupportFragmentManager().findFragmentByTag(tag);
			// The view must also have a parent, meaning it is attached, so manage.findViewById
			// reaches the fragment's widgets.
			return f != null && f.isResumed() && f.getView() != null && f.getView().getParent() != null;
		});
	}

	private void list(int rows) {
		shown(AddressFragment.TAG);
		waitUntil(() -> ((ListView) manage.findViewById(R.id.list_addr)).getAdapter().getCount() == rows);
	}

	private void tapRow(int position) {
		ListView list = (ListView) manage.findViewById(R.id.list_addr);
		// performItemClick with a freshly built row triggers the list's OnItemClickListener, which
		// a plain performClick on the row would not.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private String tap(int id) {
		return MineTest.toast(manage, id);
	}

	private void set(int id, String text) {
		MineTest.set(manage, id, text);
	}

	@Test
	public void addLocateAndPickCommunityEditAndDelete() {
		manage = open(0);
		list(2);
		assertEquals("浙江省杭州市西湖区文三路100号", text(manage, R.id.txv_item_detail_address));

		// add: the checks, then locate (area and community by location), then another community
		manage.findViewById(R.id.btn_add).performClick();
		shown(AddAddressFragment.TAG);
		// Each tap answers with the first missing or bad field, in order: contact, phone, phone
		// format, detail, area.
		assertEquals("请输入联系人", tap(R.id.btn_add));
		set(R.id.edt_contact, "王五");
		assertEquals("请输入电话号码", tap(R.id.btn_add));
		set(R.id.edt_phone, "0571123");
		assertEquals("请输入正确的电话号码", tap(R.id.btn_add));
		set(R.id.edt_phone, "13600000006");
		assertEquals("请输入详细地址", tap(R.id.btn_add));
		set(R.id.edt_detail, "文一路9号");
		assertEquals("请选择所属区域", tap(R.id.btn_add));
		// The community picker refuses to open until an area is set.
		assertEquals("请先选择所属区域", tap(R.id.relative_community));
		manage.findViewById(R.id.linear_loc).performClick();
		// Locating fills both the area and the community from the location.
		waitUntil(() -> text(manage, R.id.txv_community).equals("文三社区"));
		assertEquals("西湖区", text(manage, R.id.txv_area));
		manage.findViewById(R.id.relative_community).performClick();
		IntentForResult asked = shadowOf(manage).getNextStartedActivityForResult();
		// The picker is asked for the communities of area "3", the located area.
		assertEquals("3", asked.intent.getStringExtra("areaId"));
		CommunityActivity communities = Robolectric.buildActivity(CommunityActivity.class, asked.intent).setup().get();
		AreaTest.tap(communities, "文三社区", "翠苑社区");
		assertTrue(communities.isFinishing());
		// The community screen's own result is replayed into manage, as the system would deliver
		// it.
		shadowOf(manage).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(communities).getResultIntent());
		assertEquals("翠苑社区", text(manage, R.id.txv_community));
		manage.findViewById(R.id.relative_default).performClick();
		assertEquals("添加成功", tap(R.id.btn_add));
		list(3);
		JsonArray saved = shop.data.getAsJsonObject("addresses").getAsJsonArray("13800000000");
		// On the server the new address is appended at index 2, yet it is shown first because it
		// is the default.
		JsonObject added = saved.get(2).getAsJsonObject();
		assertEquals("翠苑社区", added.get("communityName").getAsString());
		assertEquals("浙江省杭州市西湖区", added.get("areaName").getAsString());
		assertTrue(added.get("isDefault").getAsBoolean());
		// Marking the new address default clears the flag on the former default.
		assertFalse(saved.get(0).getAsJsonObject().get("isDefault").getAsBoolean());
		assertEquals("王五", text(manage, R.id.txv_item_contact)); // the default comes first

		// edit 李四 (last row): another area, not default
		tapRow(2);
		shown(AddressModifyFragment.TAG);
		assertEquals("李四", ((EditText) manage.findViewById(R.id.edt_contact)).getText().toString());
		assertFalse(((CheckBox) manage.findViewById(R.id.check_default)).isChecked());
		manage.findViewById(R.id.relative_area).performClick();
		asked = shadowOf(manage).getNextStartedActivityForResult();
		shadowOf(manage).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("id", "9").putExtra("name", "福建省厦门市思明区"));
		set(R.id.edt_detail, "鼓浪屿1号");
		assertEquals("修改成功", tap(R.id.btn_save));
		list(3);
		JsonObject edited = saved.get(1).getAsJsonObject();
		assertEquals("鼓浪屿1号", edited.get("address").getAsString());
		assertEquals(9, edited.get("areaId").getAsInt());

		// an address gone from the server meanwhile: the server's message, the form stays
		tapRow(1);
		shown(AddressModifyFragment.TAG);
		// Removing the entry directly from the server data makes the save fail with the server's
		// message while the edit fragment stays.
		JsonObject gone = saved.remove(0).getAsJsonObject();
		assertEquals("收货地址不存在", tap(R.id.btn_save));
		assertEquals(AddressModifyFragment.TAG, manage.getSupportFragmentManager().findFragmentById(R.id.linear_container).getTag());
		// Put back at the end, so three entries exist again before the delete.
		saved.add(gone);

		// delete
		assertEquals("删除成功", tap(R.id.linear_del));
		// The delete from the edit form removes one entry, leaving 2 in the list and on the
		// server.
		list(2);
		assertEquals(2, saved.size());
	}

	@Test
	public void pickModeReturnsTheTappedAddress() {
		manage = open(1);
		list(2);
		tapRow(1);
		assertTrue(manage.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
		// Pick mode finishes at once with RESULT_OK and the tapped row's id, "2" for row 1.
		assertEquals("2", shadowOf(manage).getResultIntent().getStringExtra("id"));
	}

	@Test
	public void anotherAreaClearsTheCommunity() {
		manage = open(0);
		list(2);
		manage.findViewById(R.id.btn_add).performClick();
		shown(AddAddressFragment.TAG);
		manage.findViewById(R.id.linear_loc).performClick();
		waitUntil(() -> text(manage, R.id.txv_community).equals("文三社区"));
		manage.findViewById(R.id.relative_area).performClick();
		IntentForResult asked = shadowOf(manage).getNextStartedActivityForResult();
		shadowOf(manage).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("id", "9").putExtra("name", "福建省厦门市思明区"));
		// Choosing another area clears the located community, and the address is saved with an
		// empty communityName.
		assertEquals("", text(manage, R.id.txv_community));
		set(R.id.edt_contact, "王五");
		set(R.id.edt_phone, "13600000006");
		set(R.id.edt_detail, "鼓浪屿1号");
		assertEquals("添加成功", tap(R.id.btn_add));
		JsonObject added = shop.data.getAsJsonObject("addresses").getAsJsonArray("13800000000").get(2).getAsJsonObject();
		assertEquals(9, added.get("areaId").getAsInt());
		assertEquals("", added.get("communityName").getAsString());
	}
}
