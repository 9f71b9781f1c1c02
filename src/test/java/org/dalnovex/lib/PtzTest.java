/*
 * Checks that pan, tilt and zoom requests reach a local camera server, both from the PtzAction
 * helpers and from touch gestures on a MediaView's image routed through
 * VideoImagePtzTouchListener. setUp registers camera c1, starts the server and points the shared
 * VideoHttpClient at it, and tearDown stops it. calls() turns the server's recorded requests into
 * strings, and each test waits for the expected count before comparing.
 */
package org.dalnovex.lib;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dalnovex.lib.http.VideoHttpClient;
import org.dalnovex.lib.media.MediaView;
import org.dalnovex.lib.media.ptz.PtzAction;
import org.dalnovex.lib.media.ptz.VideoImagePtzTouchListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.camera.CameraServer;

/** PtzAction and VideoImagePtzTouchListener (on a MediaView's image) -> VideoHttpClient.ptzControl -> the camera server. */
@RunWith(RobolectricTestRunner.class)
public class PtzTest {
	private final CameraServer server = new CameraServer();

	@Before
	public void setUp() throws Exception {
		server.addCamera("shop1", "c1", "Door", true);
		server.start();
		// The client is a shared singleton, so its address must be set before any test issues a
		// request.
		VideoHttpClient.getInstance().setAddr(server.webAddress());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private List<String> calls() {
		List<String> l = new ArrayList<String>();
		for (CameraServer.PtzCall c : server.ptzCalls()) {
			// Example: camera c1, type 7, action 1, speed 5 gives "c1 7/1 @5".
			l.add(c.cameraId + " " + c.type + "/" + c.action + " @" + c.speed);
		}
		return l;
	}

	@Test
	public void ptzActionsReachTheCamera() {
		PtzAction.ptzUp("c1", 5);
		PtzAction.ptzZoomIn("c1", 3);
		// Polls for up to 10 seconds and runs main-looper tasks in between.
		Waits.until("2 calls", () -> server.ptzCalls().size() == 2);
		// each call runs on its own thread, so only the set is fixed
		assertEquals(new HashSet<String>(Arrays.asList("c1 7/1 @5", "c1 4/2 @3")), new HashSet<String>(calls()));
	}

	@Test
	public void touchGesturesBecomePtzCalls() {
		// A single thread sends the requests in the order the listener emits them, so this test
		// can compare an ordered list.
		ExecutorService http = Executors.newSingleThreadExecutor();
		MediaView view = new MediaView(RuntimeEnvironment.getApplication(), null);
		ImageView image = (ImageView) view.findViewById(1);
		// Every gesture becomes a request for camera c1 at speed 4, which is why each expected
		// entry ends in "@4".
		view.setImageViewTouch(new VideoImagePtzTouchListener(image,
				(type, action) -> http.execute(() -> VideoHttpClient.getInstance().ptzControl("c1", type, action, 4))));
		long t = SystemClock.uptimeMillis();
		// one finger dragged 200 px right, then released
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// dx = 200, dy = 10: the test expects 7/4 for the drag, then 7/0 on release.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 210, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 210, 0));
		// one finger dragged 200 px up
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_DOWN, 100, 400, 0));
		// dx = 10, dy = -200: the test expects 7/1, then 7/0.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 110, 200, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 110, 200, 0));
		// two fingers spread apart, then one lifted
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_DOWN, 200, 200, 0));
		// The action is ACTION_POINTER_DOWN (5) with pointer index 1 shifted left by 8, giving
		// 261. The fingers start 20 px apart.
		image.dispatchTouchEvent(twoFingers(t, t + 70, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 220));
		// The gap grows from 20 to 200 px, which the test expects as 4/1. Lifting pointer 1 is
		// expected as 4/0, and no final ACTION_UP is sent.
		image.dispatchTouchEvent(twoFingers(t, t + 80, MotionEvent.ACTION_MOVE, 400));
		image.dispatchTouchEvent(twoFingers(t, t + 90, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400));
		Waits.until("6 calls", () -> server.ptzCalls().size() == 6);
		http.shutdown();
		assertEquals(Arrays.asList("c1 7/4 @4", "c1 7/0 @4", "c1 7/1 @4", "c1 7/0 @4", "c1 4/1 @4", "c1 4/0 @4"), calls());
	}

	/** pointer 0 at (200,200), pointer 1 at (x2,200) */
	private static MotionEvent twoFingers(long down, long time, int action, float x2) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? 200 : x2;
			coords[i].y = 200;
		}
		// The remaining arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
		// edgeFlags 0, source 0 and flags 0.
		return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
