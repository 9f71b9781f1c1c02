/*
 * Checks the member card screen and the promotion screen for a logged-in member. The card test
 * reads the shown QR bitmap back with ZXing to check that it links to the member page for this
 * user. The promotion test waits for the summary and for the server QR picture, shares that
 * picture once the sharing app's package is installed, then registers a new member, covering the
 * phone checks, the SMS code countdown, an area picked on SelectAreaActivity and the records the
 * server then holds.
 */
package com.dalnovex.tiaohuo.ui;

import static com.dalnovex.tiaohuo.ui.MineTest.set;
import static com.dalnovex.tiaohuo.ui.MineTest.text;
import static com.dalnovex.tiaohuo.ui.MineTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The member card and the promotion. */
public class VipExtensionTest extends AppTestBase {

	@Test
	public void memberCardShowsNumberMaskedNameAndQrOfTheMemberPage() throws Exception {
		login("13800000000", "123456");
		VIPActivity vip = Robolectric.buildActivity(VIPActivity.class).setup().get();
		assertEquals("No.64000001", text(vip, R.id.txv_id));
		assertEquals("张**", text(vip, R.id.txv_name));
		Bitmap b = ((BitmapDrawable) ((ImageView) vip.findViewById(R.id.img_two_code)).getDrawable()).getBitmap();
		// Copies the ARGB pixels into an array so RGBLuminanceSource can build the grey image the
		// QR reader decodes.
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		assertEquals(Configs.host + "wap/member/attention/member.jhtml?username=13800000000", new QRCodeReader().decode(
				new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText());
	}

	@Test
	public void promotionCountsShareAndRegisterANewMember() throws Exception {
		login("13800000000", "123456");
		ActivityController<ExtensionActivity> c = Robolectric.buildActivity(ExtensionActivity.class).setup();
		ExtensionActivity a = c.get();
		ImageView qr = (ImageView) a.findViewById(R.id.img_qr_code);
		// The drawable shown before the download, so the wait below can tell that the server
		// picture replaced it.
		Drawable logo = qr.getDrawable();
		// The summary loads in the background; a member count of 2 shows the figures have arrived.
		waitUntil(() -> text(a, R.id.txv_member_count).equals("2"));
		assertEquals("消费金额:320.5", text(a, R.id.txv_sale_money));
		assertEquals("分润金额:16.03", text(a, R.id.txv_extension_money));
		assertEquals("浙江省杭州市西湖区", text(a, R.id.txv_area));
		// the QR picture comes from the server, and it is what gets shared
		String qrUrl = shop.baseUrl() + "upload/qrcode/13800000000.png";
		// The tag holds the URL the picture was loaded from.
		waitUntil(() -> qrUrl.equals(qr.getTag()) && qr.getDrawable() != logo);
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// With that package installed, its share row can be used and the share intent can be
		// addressed to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
		qr.performClick();
		// Cleared so the wait below only matches a toast from the share.
		ShadowToast.reset();
		ShadowDialog.getLatestDialog().findViewById(R.id.linear_wechat).performClick();
		waitUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		// The share is started through the application, so the intent is read from its shadow, not
		// from the activity's.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getPackage());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(qrUrl));

		// register a new member: checks, SMS code, another area
		assertEquals("请输入手机号码", toast(a, R.id.btn_commit));
		set(a, R.id.edt_phone, "1390000001");
		assertEquals("手机号码格式不正确", toast(a, R.id.btn_code));
		set(a, R.id.edt_phone, "13900000011");
		Button code = (Button) a.findViewById(R.id.btn_code);
		code.performClick();
		waitUntil(() -> !code.isEnabled());
		// Reflection shortens the running countdown so the button comes back without waiting the
		// whole time.
		Field left = ExtensionActivity.class.getDeclaredField("timeLength");
		left.setAccessible(true);
		left.set(a, 1); // the first countdown at its end: a second code waits the full time again
		waitUntil(code::isEnabled);
		code.performClick();
		// Text beginning with "(5" shows the new countdown began near its full length, not from
		// the shortened value.
		waitUntil(() -> code.getText().toString().startsWith("(5"));
		assertFalse(code.isEnabled());
		a.findViewById(R.id.txv_area).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SelectAreaActivity.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("id", "9").putExtra("name", "福建省厦门市思明区"));
		set(a, R.id.edt_code, "1234567");
		assertEquals("验证码错误", toast(a, R.id.btn_commit));
		set(a, R.id.edt_code, shop.data.getAsJsonObject("sms").get("13900000011").getAsString());
		assertEquals("注册成功", toast(a, R.id.btn_commit));
		assertTrue(a.isFinishing());
		JsonObject member = shop.users().getAsJsonObject("13900000011");
		// The area id from the picker result is stored on the new user as a number.
		assertEquals(9, member.getAsJsonObject("area").get("id").getAsInt());
		assertEquals("13800000000", member.get("referrer").getAsString());
		// The member count started at 2, so the new member makes three referrals for this user.
		assertEquals(3, shop.data.getAsJsonObject("referrals").getAsJsonArray("13800000000").size());
		c.destroy();
	}
}
