/*
 * Tests real-name verification as reached from the profile, and IdcardValidator's accepted ID
 * formats. submit fills both fields and returns the toast raised by the request button, so each
 * call shows which check failed first. The photos are picked through ProfileTest.pickPicture and
 * uploaded to the test shop server, whose stored record is then read back. The profile's status
 * label is checked before and after a submission, and a failing upload must end the progress
 * dialog and leave the screen open.
 */
package com.dalnovex.tiaohuo.ui;

import static com.dalnovex.tiaohuo.ui.MineTest.set;
import static com.dalnovex.tiaohuo.ui.MineTest.text;
import static com.dalnovex.tiaohuo.ui.MineTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.IdcardValidator;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The real-name check from the profile: name, ID number, two photos uploaded, idcardSave. */
public class AuthenticateTest extends AppTestBase {

	/**
	 * Fills name and number, taps the request button, and returns the toast text that follows it.
	 */
	private static String submit(ToAuthenticateActivity a, String name, String number) {
		set(a, R.id.authenticate_nameEt, name);
		set(a, R.id.authenticate_IDNumEt, number);
		return toast(a, R.id.authenticate_reqBtn);
	}

	/**
	 * Starts the screen from the intent the profile fired; setup takes it through create, start
	 * and resume.
	 */
	private static ActivityController<ToAuthenticateActivity> open(ProfileActivity profile) {
		profile.findViewById(R.id.profile_toauthenticateRl).performClick();
		return Robolectric.buildActivity(ToAuthenticateActivity.class, shadowOf(profile).getNextStartedActivity()).setup();
	}

	@Test
	public void sendsNameNumberAndBothPhotosThenWaitsForReview() throws Exception {
		JsonObject user = shop.users().getAsJsonObject("13800000000");
		// Resets the stored status so the profile shows the unverified label and the server
		// accepts a first submission.
		user.getAsJsonObject("idcard").addProperty("authStatus", "none");
		login("13800000000", "123456");
		ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
		assertEquals("未认证", text(profile.get(), R.id.profile_toauthenticateTv));
		ActivityController<ToAuthenticateActivity> c = open(profile.get());
		ToAuthenticateActivity a = c.get();
		String id = "11010519491231002X";
		// The checks fire in this order: name, number, number format, front photo, back photo. The
		// number rejected for format differs from the valid one only in its last character.
		assertEquals("请输入真实姓名", submit(a, "", ""));
		assertEquals("请输入身份证号码", submit(a, "张三", ""));
		assertEquals("身份证号码格式不正确", submit(a, "张三", "110105194912310021"));
		assertEquals("请上传身份证正面照片", submit(a, "张三", id));
		// Until a photo is picked, the matching "please upload" message blocks the submission.
		ProfileTest.pickPicture(a, R.id.authenticate_idcard_topIv, 0, 320, 200);
		assertEquals("请上传身份证反面照片", submit(a, "张三", id));
		ProfileTest.pickPicture(a, R.id.authenticate_idcard_bottomIv, 1, 320, 200);
		assertEquals("提交成功，请等待审核", submit(a, "张三", id));
		assertTrue(a.isFinishing());
		JsonObject idcard = user.getAsJsonObject("idcard");
		assertEquals("wait", idcard.get("authStatus").getAsString());
		assertEquals(id, idcard.get("idCard").getAsString());
		// The server stores URLs to the uploaded files, so the bytes are fetched back from them.
		// Bytes 0xFF 0xD8 are the JPEG start-of-image marker.
		byte[] front = new URL(idcard.get("pathFront").getAsString()).openStream().readAllBytes();
		assertEquals(0xffd8, (front[0] & 0xff) << 8 | front[1] & 0xff);
		// the same red picture, cropped the same way
		assertArrayEquals(front, new URL(idcard.get("pathBack").getAsString()).openStream().readAllBytes());
		// The locally cached user is updated too, not only the server record.
		assertEquals("wait", UserManager.get().getIdcard().getAuthStatus());
		c.destroy();
		// Pausing and resuming makes the profile redraw, and the label now shows the pending
		// review.
		profile.pause().resume();
		assertEquals("审核中", text(profile.get(), R.id.profile_toauthenticateTv));

		// a second submission while the first waits: the server's message, the screen stays
		c = open(profile.get());
		// This time the refusal comes from the server, not from local checks.
		assertEquals("实名认证审核中，请勿重复提交", submit(c.get(), "张三", id));
		assertFalse(c.get().isFinishing());
		c.destroy();
	}

	@Test
	public void idNumberRules() {
		IdcardValidator v = new IdcardValidator();
		// A lowercase x is accepted as the check character, as the uppercase X is in the other
		// test.
		assertTrue(v.isValidatedAllIdcard("11010519491231002x"));
		assertTrue(v.isValidatedAllIdcard("330106199005010015"));
		assertTrue(v.isValidatedAllIdcard("110105491231002")); // old 15-digit form, 1949-12-31
		assertFalse(v.isValidatedAllIdcard("330106199005010016")); // check digit
		assertFalse(v.isValidatedAllIdcard("330106199002300013")); // 30 February
		assertFalse(v.isValidatedAllIdcard("990106199005010015")); // no such province
		assertFalse(v.isValidatedAllIdcard("330106209905010015")); // born in the future
		assertFalse(v.isValidatedAllIdcard("33010619900501001")); // 17 digits
		assertFalse(v.isValidatedAllIdcard("110105491331002")); // month 13
	}

	@Test
	public void emptyUploadReplyEndsTheWaitWithTheFailure() throws Exception {
		shop.users().getAsJsonObject("13800000000").getAsJsonObject("idcard").addProperty("authStatus", "none");
		login("13800000000", "123456");
		ActivityController<ToAuthenticateActivity> c = open(Robolectric.buildActivity(ProfileActivity.class).setup().get());
		ToAuthenticateActivity a = c.get();
		ProfileTest.pickPicture(a, R.id.authenticate_idcard_topIv, 0, 320, 200);
		ProfileTest.pickPicture(a, R.id.authenticate_idcard_bottomIv, 1, 320, 200);
		// From here on the upload endpoint answers with an empty body, for the rest of this test.
		shop.route("uic/user/uploadFile.jhtml", r -> "");
		assertEquals("上传失败", submit(a, "张三", "11010519491231002X"));
		// The progress dialog shown while uploading must be dismissed when the upload fails, not
		// left on screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
		c.destroy();
		// the screen keeps its picked photos (static) for its next opening; the next test starts without them
		for (String photo : new String[] { "topPath", "bottomPath" }) {
			// getDeclaredField reaches the private fields, and set(null, null) works because they
			// are static and need no instance.
			Field field = ToAuthenticateActivity.class.getDeclaredField(photo);
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
