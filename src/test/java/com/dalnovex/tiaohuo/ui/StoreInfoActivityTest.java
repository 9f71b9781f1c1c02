/*
 * Drives the store info screen that a logged-in owner reaches from the store dashboard, and checks
 * what it shows and sends against the `shop` data inherited from AppTestBase. storeInfo() logs in,
 * opens the dashboard through StoreActivityTest.start(), taps the store row and waits for the
 * centre list, so every test starts from a loaded list. The tests then cover the centre rows and
 * their editing, the logo pick, crop and upload path, renaming through UpdateTenantActivity, and a
 * failed upload while shop.failing is set, which that test sets back to false at its end.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.model.DeliveryCenter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StoreInfoActivityTest extends AppTestBase {

	/** The store owner's dashboard, then its store info entry, with the centre list loaded. */
	static StoreInfoActivity storeInfo() {
		login("13800000000", "123456");
		StoreActivity store = StoreActivityTest.start();
		store.findViewById(R.id.myshop_Relativelayout).performClick();
		StoreInfoActivity info = next(store, StoreInfoActivity.class);
		// Waits past a count of one because the list also holds the add footer, as the count of 3
		// for two centres below shows.
		waitUntil(() -> list(info).getCount() > 1);
		return info;
	}

	static ListView list(StoreInfoActivity info) {
		return (ListView) info.findViewById(R.id.data_update_listview);
	}

	@Test
	public void storeInfoShowsCentresAndUploadsTheLogo() throws Exception {
		StoreInfoActivity info = storeInfo();
		ListView list = list(info);
		assertEquals(3, list.getCount()); // two centres and the "add" footer
		// Index 1 is the second centre; the footer comes after the centres, at index 2.
		assertEquals("DC002", ((DeliveryCenter) list.getAdapter().getItem(1)).getSn());
		assertTrue(texts(list.getAdapter().getView(0, null, list)).containsAll(
				java.util.Arrays.asList("西湖店", "编码:DC001", "文三路100号")));
		// a tap on a centre opens it for editing
		list.getAdapter().getView(1, null, list).performClick();
		AddStoresActivity edit = next(info, AddStoresActivity.class);
		// The edit screen is filled from the tapped row's centre, so its code field shows that
		// centre's sn.
		assertEquals("DC002", ((EditText) edit.findViewById(R.id.add_store_code_edit)).getText().toString());
		// logo: pick from the gallery, crop, upload, save
		File picture = File.createTempFile("logo", ".png");
		Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// On this screen the same row id opens the logo chooser dialog; item 1 is the gallery
		// choice, which starts an ACTION_PICK for a result.
		info.findViewById(R.id.myshop_Relativelayout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Returning the file's Uri as the pick result resumes the flow: crop, upload, then saving
		// the returned URL.
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The upload runs in the background, so the test waits until the stored logo is an upload
		// URL on the server host.
		waitUntil(() -> UserManager.get().getLogo().startsWith(Configs.host + "upload/"));
		String logo = UserManager.get().getLogo();
		assertEquals(logo, shop.users().getAsJsonObject("13800000000").get("logo").getAsString());
		// Stripping Configs.host leaves the path the server stored the bytes under, e.g. host +
		// "upload/a.png" gives "upload/a.png".
		assertTrue(shop.files.get(logo.substring(Configs.host.length())).length > 0);
	}

	@Test
	public void renameKeepsTheNewNameAndRefusesAnEmptyOne() {
		StoreInfoActivity info = storeInfo();
		info.findViewById(R.id.linear_name).performClick();
		UpdateTenantActivity rename = next(info, UpdateTenantActivity.class);
		EditText name = (EditText) rename.findViewById(R.id.edt_name);
		// An empty field is refused on the device: a toast appears and no update request is
		// recorded.
		rename.findViewById(R.id.btn_commit).performClick();
		assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
		assertNull(shop.hits.get("ajax/tenant/update.jhtml"));
		// only spaces: the server refuses, the screen stays
		name.setText("  ");
		rename.findViewById(R.id.btn_commit).performClick();
		// Waits for the request and for the progress dialog to close before checking that neither
		// the screen nor the stored name changed.
		waitUntil(() -> shop.hits.get("ajax/tenant/update.jhtml") != null
				&& ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(rename.isFinishing());
		assertEquals("张三便利店", UserManager.get().getTenantName());
		name.setText("西湖小店");
		rename.findViewById(R.id.btn_commit).performClick();
		// Success finishes the screen, and both the local session and the server's user record
		// carry the new name.
		waitUntil(rename::isFinishing);
		assertEquals("西湖小店", UserManager.get().getTenantName());
		assertEquals("西湖小店", shop.users().getAsJsonObject("13800000000").get("tenantName").getAsString());
	}

	@Test
	public void failedLogoUploadReleasesTheScreenAndARowWithoutLocationShowsNone() throws Exception {
		// Removing location from the second centre before the list loads sets up the row that must
		// show no location.
		shop.data.getAsJsonObject("deliveryCenters").getAsJsonArray("13800000000").get(1).getAsJsonObject().remove("location");
		StoreInfoActivity info = storeInfo();
		ListView list = list(info);
		// Rendering centre 1 into the row view built for centre 0 checks that a reused row has its
		// location text cleared instead of keeping the old one.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("", ((android.widget.TextView) list.getAdapter().getView(1, row, list)
				.findViewById(R.id.item_data_update_gps_text)).getText().toString()); // the recycled row of the first centre
		File picture = File.createTempFile("logo", ".png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// With failing set, the upload fails; the screen must then show the failure toast and
		// close its progress dialog.
		shop.failing = true;
		info.findViewById(R.id.myshop_Relativelayout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitUntil(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Cleared so the shared server answers normally for the tests that follow.
		shop.failing = false;
	}
}
