/*
 * Checks that MediaActivity loads a shop's cameras from a local CameraServer, shows frames from
 * the first one, moves between cameras by horizontal swipes or the title popup, and closes streams
 * it no longer shows. Before each test the server gets three cameras for shop1, with the second
 * offline, plus a shop2 with none, and DspHttpClient is pointed at it. After each test any open
 * activity is destroyed before the server stops, so its streams end first. The helpers read the
 * title and the visible load message, wait for a new frame, and fake a swipe with a down and an up
 * touch event.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.ui.fragment.WebFragment;

import java.util.ArrayList;
import java.util.List;

import org.dalnovex.lib.http.DspHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.camera.CameraServer;

/** The shop's live cameras in MediaActivity, from the web page's viewVideo action. */
public class LiveCameraTest extends AppTestBase {
	/**
	 * JUnit builds a new test instance for each test, so each test gets a fresh server.
	 */
	private final CameraServer cameras = new CameraServer();
	private ActivityController<MediaActivity> media;

	@Before
	public void startCameras() throws Exception {
		// The order cameras are added sets the list order (Door, Back, Yard), which the popup and
		// wrap-around swipes assert; the last argument marks the camera online, so c2 is offline.
		cameras.addCamera("shop1", "c1", "Door", true);
		cameras.addCamera("shop1", "c2", "Back", false);
		cameras.addCamera("shop1", "c3", "Yard", true);
		// shop2 is a known user with no cameras at all.
		cameras.addUser("shop2");
		cameras.start();
		// the address server setting, pointed at the stand-in
		DspHttpClient.setServer(cameras.dspAddress());
	}

	@After
	public void stopCameras() {
		// media is null when a test has already destroyed the activity itself, so it is not
		// destroyed twice.
		if (media != null) {
			media.pause().stop().destroy();
		}
		cameras.stop();
		DspHttpClient.setServer(null);
	}

	/** As BaseActivity.startMedia starts it. */
	private MediaActivity open(String username) {
		media = Robolectric.buildActivity(MediaActivity.class,
				new Intent().putExtra("username", username)).setup();
		return media.get();
	}

	private static String title(MediaActivity a) {
		return ((TextView) a.findViewById(R.id.head_name)).getText().toString();
	}

	private static String message(MediaActivity a) {
		TextView t = (TextView) a.findViewById(R.id.load_text);
		// Returns null when load_text is hidden, so assertEquals(null, message(a)) means no
		// message is showing.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	/** Waits for a frame of the camera now named in the title. */
	private static void showsFrames(MediaActivity a, String camera) {
		ImageView image = (ImageView) a.findViewById(R.id.video_image);
		// Clearing the drawable first means the wait only passes on a frame that arrives after
		// this call, not on one left from the previous camera.
		image.setImageDrawable(null);
		waitUntil(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
		assertEquals(camera, title(a));
		// The decoded frame must be 160 pixels wide, matching the bitmaps the server sends.
		assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(null, message(a));
	}

	private static void swipe(MediaActivity a, int dx) {
		View image = a.findViewById(R.id.video_image);
		// Down at x 300 and up 50 ms later at 300 + dx; for example dx 200 lifts at 500 and moves
		// to the next camera, and dx -200 lifts at 100 and moves to the previous one.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 300 + dx, 300, 0));
	}

	@Test
	public void webActionShowsFirstCameraAndSwipesAndListSwitchCameras() {
		HomeActivity home = startHome().get();
		WebFragment web = (WebFragment) home.getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
		WebView view = (WebView) web.getView().findViewById(R.id.web);
		// The web client handles the dalnovex URL itself (it returns true) and starts
		// MediaActivity instead of loading the URL.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "dalnovex://viewVideo?username=shop1"));
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("shop1", started.getStringExtra("username"));
		media = Robolectric.buildActivity(MediaActivity.class, started).setup();
		MediaActivity a = media.get();
		showsFrames(a, "Door");

		swipe(a, 200); // next: Back, offline
		// Back is offline, so the offline message shows instead of frames, while the title still
		// moves to Back.
		waitUntil(() -> "摄像头已离线".equals(message(a)));
		assertEquals("Back", title(a));
		// A 100 px swipe must not move; the next 200 px swipe then lands on Yard, which shows that
		// the short one did not advance.
		swipe(a, 100); // too short
		swipe(a, 200);
		showsFrames(a, "Yard");
		swipe(a, 200); // wraps to the first
		showsFrames(a, "Door");
		swipe(a, -200); // wraps to the last
		showsFrames(a, "Yard");

		a.findViewById(R.id.head_name).performClick();
		PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.channellists);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The list's rows are built through the adapter and their texts collected in order.
			names.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		assertEquals(List.of("Door", "Back", "Yard"), names);
		shadowOf(list).performItemClick(0);
		assertFalse(popup.isShowing());
		showsFrames(a, "Door");
		// Only the camera now shown may hold a stream, so the ones left by the earlier swipes must
		// have been closed.
		waitUntil(() -> cameras.openStreams() == 1); // the earlier cameras' streams were stopped
		a.findViewById(R.id.head_back).performClick();
		assertTrue(a.isFinishing());
		// Destroying here and nulling media lets the test see the last stream close, and stops
		// teardown from destroying the activity again.
		media.pause().stop().destroy();
		media = null;
		waitUntil(() -> cameras.openStreams() == 0);
	}

	@Test
	public void shopWithoutCamerasSaysSoAndSwipesDoNothing() {
		MediaActivity a = open("shop2");
		waitUntil(() -> "店铺未安装摄像头，无法查看店铺实景".equals(message(a)));
		swipe(a, 200);
		swipe(a, -200);
		// With no camera to move to, both swipes leave the message unchanged.
		assertEquals("店铺未安装摄像头，无法查看店铺实景", message(a));
	}

	@Test
	public void cameraListedWithoutStatusCountsAsOffline() {
		// c1 is still listed but reports no status, so it counts as offline; a swipe back from
		// Door wraps to Yard, which is online.
		cameras.camera("c1").reportsStatus = false;
		MediaActivity a = open("shop1");
		waitUntil(() -> "摄像头已离线".equals(message(a)));
		assertEquals("Door", title(a));
		swipe(a, -200);
		showsFrames(a, "Yard");
	}

	@Test
	public void leavingBeforeTheListArrivesStartsNoStream() throws Exception {
		open("shop1");
		media.pause().stop().destroy();
		media = null;
		// The activity is already destroyed; 200 rounds of 10 ms idling on the main looper let the
		// late camera list arrive and its callbacks run, and no stream may be opened.
		for (int i = 0; i < 200; i++) { // 2 s: the camera list arrives meanwhile
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(0, cameras.openStreams());
	}
}
