package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.ui.fragment.ShopListDialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Scanning a code with the camera, from the catalogue (product to the cart), Mine and the web (url opened). */
public class ScanActivityTest extends AppTestBase {

	/** Brings up the ScanActivity that `from` just started for a result, with the request code expected. */
	private static ScanActivity scanner(Activity from, int requestCode, IntentForResult[] request) {
		shadowOf(from).getNextStartedActivity();
		request[0] = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(ScanActivity.class.getName(), request[0].intent.getComponent().getClassName());
		assertEquals(requestCode, request[0].requestCode);
		return Robolectric.buildActivity(ScanActivity.class, request[0].intent).setup().get();
	}

	/** One NV21 preview frame of the camera showing `text` encoded as `format` (null: nothing), through the preview callback. */
	private static void show(ScanActivity scan, String text, BarcodeFormat format, ErrorCorrectionLevel level) throws Exception {
		Field field = ScanActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scan);
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		if (text != null) {
			BitMatrix code = new MultiFormatWriter().encode(text, format, size.width / 2, size.height / 2,
					Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, level));
			int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						frame[(top + y) * size.width + left + x] = 0;
					}
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/** Scans `text` and hands the result back to `from` as the system would. */
	private static void scan(Activity from, int requestCode, String text, BarcodeFormat format) throws Exception {
		IntentForResult[] request = new IntentForResult[1];
		ScanActivity scan = scanner(from, requestCode, request);
		show(scan, null, null, null);
		assertFalse(scan.isFinishing());
		show(scan, text, format, ErrorCorrectionLevel.L);
		if (!scan.isFinishing()) {
			// zxing misreads a clean frame of a few QR codes at level L (the server's port is in the url); the next frame holds level M
			show(scan, text, format, ErrorCorrectionLevel.M);
		}
		assertTrue(scan.isFinishing());
		Intent result = shadowOf(scan).getResultIntent();
		assertEquals(text, result.getStringExtra("qrCode"));
		assertEquals(text, result.getStringExtra("url"));
		shadowOf(from).receiveResult(request[0].intent, shadowOf(scan).getResultCode(), result);
	}

	@Test
	public void scannedBarcodeGoesToTheCartThroughTheDialog() throws Exception {
		ShopActivity catalogue = ShopActivityTest.open();
		TextView badge = (TextView) catalogue.findViewById(R.id.txv_cart_count);
		waitUntil(() -> "2".equals(badge.getText().toString()));
		// an unknown code: a message, no dialog
		catalogue.findViewById(R.id.img_scan).performClick();
		scan(catalogue, 1, "4006381333931", BarcodeFormat.EAN_13);
		waitUntil(() -> "没有找到相关的商品".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(catalogue.getFragmentManager().findFragmentByTag(ShopListDialogFragment.TAG));

		// the water's barcode: both packings are offered; two crates are bought
		catalogue.findViewById(R.id.img_scan).performClick();
		scan(catalogue, 1, "6921168509256", BarcodeFormat.EAN_13);
		waitUntil(() -> catalogue.getFragmentManager().findFragmentByTag(ShopListDialogFragment.TAG) != null);
		ShopListDialogFragment dialog = (ShopListDialogFragment) catalogue.getFragmentManager().findFragmentByTag(ShopListDialogFragment.TAG);
		waitUntil(() -> dialog.getView() != null);
		ListView list = (ListView) dialog.getView().findViewById(R.id.listview);
		assertEquals(Arrays.asList("农夫山泉 饮用天然水 550ml", "农夫山泉 饮用天然水 550ml×24 整箱"), ShopActivityTest.names(list));
		View row = ShopActivityTest.row(list, "农夫山泉 饮用天然水 550ml×24 整箱");
		assertEquals(View.GONE, row.findViewById(R.id.relative_img).getVisibility());
		row.findViewById(R.id.txv_plus).performClick();
		row.findViewById(R.id.btn_buy).performClick();
		waitUntil(() -> "4".equals(badge.getText().toString()));
		assertEquals(2, ShopActivityTest.inCart(shop, 2));
		waitUntil(() -> catalogue.getFragmentManager().findFragmentByTag(ShopListDialogFragment.TAG) == null);
	}

	@Test
	public void scannedUrlOpensFromTheWebAndFromMine() throws Exception {
		// a web page's scanFunc link before logging in: the login first, then one scanner
		Intent intent = new Intent().putExtra("url", Configs.host + "wap/index.jhtml");
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.web);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "dalnovex://scanFunc");
		shadowOf(web).getNextStartedActivity();
		IntentForResult toLogin = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
		login("13800000000", "123456");
		shadowOf(web).receiveResult(toLogin.intent, Activity.RESULT_OK, new Intent());
		String other = Configs.host + "wap/delivery/list.jhtml";
		scan(web, 2, other, BarcodeFormat.QR_CODE);
		assertNull(shadowOf(web).getNextStartedActivityForResult());
		waitUntil(() -> other.equals(ShopActivityTest.loaded(web)));

		// Mine's scan row
		HomeActivity home = startHome().get();
		MineTest.openMine(home);
		home.findViewById(R.id.menmber_scan).performClick();
		String page = Configs.host + "wap/product/content/1.jhtml";
		scan(home, 2, page, BarcodeFormat.QR_CODE);
		waitUntil(() -> page.equals(ShopActivityTest.loaded(home)));
	}
}
