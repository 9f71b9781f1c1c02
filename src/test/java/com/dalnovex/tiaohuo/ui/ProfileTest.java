/*
 * Exercises the avatar path end to end, then the image loader on its own. pickPicture answers the
 * app's picture-source dialog the way a camera or gallery would, writing a real PNG where the app
 * expects it. The avatar test follows that picture through the crop, the upload to the test
 * server, the local copy and both screens that show it. served and the loader test check resizing,
 * a single download followed by cache reuse, and that a view reused for a newer URL is not
 * overwritten by an older download.
 */
package com.dalnovex.tiaohuo.ui;

import static com.dalnovex.tiaohuo.ui.MineTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile screen and the avatar (pick, crop, upload). */
public class ProfileTest extends AppTestBase {

	/** Taps the view, chooses camera (0) or album (1) and answers with a red width x height picture. */
	static void pickPicture(Activity activity, int viewId, int which, int width, int height) throws Exception {
		activity.findViewById(viewId).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		// The camera and album choices are started with different request codes, which this
		// asserts for the choice made.
		assertEquals(which == 0 ? 65534 : 65533, asked.requestCode);
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		// A camera writes to the path the app passed in EXTRA_OUTPUT, so the file goes there. An
		// album pick is a fresh file in the cache directory, and its URI is handed back.
		File file = which == 0 ? new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
				: File.createTempFile("album", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The camera result carries no data intent, because the picture is already at the output
		// path; the album result carries the file URI.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, which == 0 ? null : new Intent().setData(Uri.fromFile(file)));
		shadowOf(Looper.getMainLooper()).idle(); // the crop
	}

	@Test
	public void showsTheUserAndUploadsACroppedAvatar() throws Exception {
		login("13800000000", "123456");
		ActivityController<HomeActivity> home = MineTest.mineTab();
		home.get().findViewById(R.id.menmber_loginInfoTv).performClick();
		ProfileActivity profile = next(home.get(), ProfileActivity.class);
		// These values come from the seeded account the test logged in as.
		assertEquals("张三", text(profile, R.id.profile_usernameTv));
		assertEquals("男", text(profile, R.id.profile_sexTv));
		assertEquals("1990-05-01", text(profile, R.id.profile_birthTv));
		assertEquals("西湖区", text(profile, R.id.profile_locationTv));
		assertEquals("已认证", text(profile, R.id.profile_toauthenticateTv));

		// Reset so the wait below matches the upload's toast, not one left over from login.
		ShadowToast.reset();
		// A 300 x 200 album picture, wider than tall, so the crop has to drop width.
		pickPicture(profile, R.id.profile_imageIv, 1, 300, 200);
		JsonObject user = shop.users().getAsJsonObject("13800000000");
		// Waits both for the server to record the new headImg and for the app's toast, which
		// carries the returned URL.
		waitUntil(() -> !user.get("headImg").getAsString().isEmpty() && ShadowToast.getLatestToast() != null);
		String url = user.get("headImg").getAsString();
		assertEquals(url, ShadowToast.getTextOfLatestToast());
		// the local copy is the square crop, and the server keeps the same bytes at the URL
		File local = new File(UserManager.get().getHeadImg());
		Bitmap square = BitmapFactory.decodeFile(local.getPath());
		// A 300 x 200 picture cropped to a square keeps the shorter side: 200 x 200.
		assertEquals(200, square.getWidth());
		assertEquals(200, square.getHeight());
		// This read is itself a request to the avatar URL, so it is counted in shop.hits.
		assertArrayEquals(Files.readAllBytes(local.toPath()), new java.net.URL(url).openStream().readAllBytes());

		ImageView shown = (ImageView) profile.findViewById(R.id.profile_imageIv);
		// The view's tag holds the local path the image was loaded from.
		waitUntil(() -> local.getPath().equals(shown.getTag()) && shown.getDrawable() != null);
		// back on the Mine tab the avatar is the uploaded one, fetched from the server
		profile.finish();
		// Pausing and resuming home brings the Mine tab back to the foreground so it shows the
		// avatar again.
		home.pause().resume();
		ImageView avatar = (ImageView) home.get().findViewById(R.id.menmber_imageIv);
		waitUntil(() -> url.equals(avatar.getTag()) && avatar.getDrawable() != null);
		// One hit is the test's own read above, so at least two means the Mine tab downloaded the
		// avatar as well.
		assertTrue(shop.hits.get(url.substring(shop.baseUrl().length())) >= 2);
	}

	/** A red size x size PNG the stand-in serves at path; its URL. */
	private String served(String path, int size) {
		// Each call encodes fresh bytes into shop.files under its own path, so requests for each
		// path are counted apart.
		Bitmap picture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		shop.files.put(path, out.toByteArray());
		return shop.baseUrl() + path;
	}

	@Test
	public void networkImagesComeAtTheirSizeOnceAndToTheirOwnView() {
		ImageManager images = ImageManager.from(RuntimeEnvironment.getApplication());
		String a = served("upload/a.png", 400), b = served("upload/b.png", 400), c = served("upload/c.png", 400);
		ImageView sized = new ImageView(RuntimeEnvironment.getApplication());
		// The 200 x 200 target makes the 400-pixel picture arrive 200 pixels wide.
		images.displayImage(sized, a, -1, 200, 200);
		waitUntil(() -> sized.getDrawable() != null);
		assertEquals(200, ((BitmapDrawable) sized.getDrawable()).getBitmap().getWidth());

		// without a size: downloaded once, then from the cache
		ImageView plain = new ImageView(RuntimeEnvironment.getApplication());
		images.displayImage(plain, b, -1);
		waitUntil(() -> plain.getDrawable() != null);
		ImageView again = new ImageView(RuntimeEnvironment.getApplication());
		images.displayImage(again, b, -1);
		// There is no wait here: the second view gets b's drawable at once from the cache.
		assertTrue(again.getDrawable() != null);
		// Exactly one request for b proves the second display did not download it again.
		assertEquals(1, (int) shop.hits.get("upload/b.png"));

		// a row reused for b while c still downloads keeps b
		ImageView row = new ImageView(RuntimeEnvironment.getApplication());
		images.displayImage(row, c, -1);
		// b is cached, so the row shows it immediately while c is still downloading.
		images.displayImage(row, b, -1);
		Drawable shown = row.getDrawable();
		// Waiting until c is in the disk cache means its download has finished before the check.
		waitUntil(() -> images.mDiskCache.get(c) != null);
		// The same drawable object shows that c's late arrival did not replace b in the reused
		// row.
		assertSame(shown, row.getDrawable());
	}
}
