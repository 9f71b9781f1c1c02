/*
 * Registers two cameras for shop1 and one for another user, then resolves the video web address
 * through DspHttpClient before pointing VideoHttpClient at it. Each stream test starts MediaManage
 * with a callback that collects bitmaps and message indexes into thread-safe lists, then waits on
 * those lists. tearDown stops any stream still held in id and the server, and clears
 * DspHttpClient's server.
 */
package org.dalnovex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dalnovex.lib.http.DspHttpClient;
import org.dalnovex.lib.http.VideoHttpClient;
import org.dalnovex.lib.media.MediaDataCallback;
import org.dalnovex.lib.media.MediaManage;
import org.dalnovex.lib.media.MediaUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraServer;

/** Address -> camera list -> MediaManage frames and status messages. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
	private final CameraServer server = new CameraServer();
	/**
	 * CopyOnWriteArrayList, because the callback is invoked from media threads while the test
	 * thread reads.
	 */
	private final List<Bitmap> frames = new CopyOnWriteArrayList<Bitmap>();
	private final List<Integer> messages = new CopyOnWriteArrayList<Integer>();
	private final MediaDataCallback callback = new MediaDataCallback() {
		public void onData(byte[] data, int len) {
		}

		public void onShow(Bitmap bmp) {
			frames.add(bmp);
		}

		public void onMessage(int index, String message) {
			messages.add(index);
		}
	};
	/**
	 * -1 means no stream is open; a test that stops its stream resets id so tearDown does not stop
	 * it again.
	 */
	private long id = -1;

	@Before
	public void setUp() throws Exception {
		server.addCamera("shop1", "c1", "Door", true);
		server.addCamera("shop1", "c2", "Back", false);
		server.addCamera("other", "c9", "Gate", true);
		server.start();
		DspHttpClient.setServer(server.dspAddress());
		// as MediaActivity's GetCameraThread: address server -> video web server
		String web = new JSONObject(DspHttpClient.getInstance().getAddress("shop1")).getString("webAddress");
		VideoHttpClient.getInstance().setAddr(web);
	}

	@After
	public void tearDown() {
		if (id != -1) {
			MediaManage.getInstance().stop(id);
		}
		server.stop();
		DspHttpClient.setServer(null);
	}

	@Test
	public void cameraListIsTheUsersCameras() throws Exception {
		JSONArray child = new JSONObject(VideoHttpClient.getInstance().getCamerasByUsername("shop1")).getJSONArray("child");
		// c9 belongs to the other user, so shop1 sees only c1 and c2.
		assertEquals(2, child.length());
		assertEquals("c1", child.getJSONObject(0).getString("cameraId"));
		assertEquals("Door", child.getJSONObject(0).getString("cameraName"));
		assertEquals("1", child.getJSONObject(0).getString("status"));
		assertEquals("0", child.getJSONObject(1).getString("status"));
		// An unknown user gets an empty web address, not an error.
		assertEquals("", new JSONObject(DspHttpClient.getInstance().getAddress("nobody")).getString("webAddress"));
	}

	@Test
	public void framesReachTheCallbackUntilStop() {
		id = MediaManage.getInstance().start("shop1", "c1", callback);
		Waits.until("3 frames", () -> frames.size() >= 3);
		assertEquals(MediaUtil.VIDEO_START, (int) messages.get(0));
		Bitmap first = frames.get(0), last = frames.get(frames.size() - 1);
		assertEquals(160, first.getWidth());
		assertEquals(120, first.getHeight());
		// green of row 60 is 120 in the stand-in's frame, 6 bits in RGB565 -> 121
		assertEquals(121, Color.green(first.getPixel(5, 60)));
		assertNotEquals("frames change", first.getPixel(0, 0), last.getPixel(0, 0));

		MediaManage.getInstance().stop(id);
		id = -1;
		// The first pause lets in-flight frames arrive; no new frame in the next 600 ms shows that
		// delivery stopped.
		Waits.pause(400);
		int n = frames.size();
		Waits.pause(600);
		assertEquals("no frames after stop", n, frames.size());
	}

	@Test
	public void offlineCameraGivesTheOfflineMessage() {
		id = MediaManage.getInstance().start("shop1", "c2", callback);
		Waits.until("offline message", () -> messages.contains(MediaUtil.VIDEO_DOWNLINE));
		assertEquals(MediaUtil.VIDEO_START, (int) messages.get(0));
		assertTrue(frames.isEmpty());
	}

	@Test
	public void otherUsersCameraShowsNoFrames() {
		id = MediaManage.getInstance().start("shop1", "c9", callback);
		// Another user's camera never streams here: the client reports a reconnect and shows no
		// frames.
		Waits.until("reconnect", () -> messages.contains(MediaUtil.VIDEO_RECONNECT));
		assertTrue(frames.isEmpty());
	}

	@Test
	public void endedStreamReconnectsThenCameraGoingOfflineGivesItsMessage() {
		id = MediaManage.getInstance().start("shop1", "c1", callback);
		Waits.until("frames", () -> frames.size() >= 2);
		server.endStreams("c1");
		Waits.until("reconnect", () -> messages.contains(MediaUtil.VIDEO_RECONNECT));
		int n = frames.size();
		// More than two frames after the reconnect, counted from n, show that the stream resumed.
		Waits.until("frames again", () -> frames.size() > n + 2);

		server.camera("c1").online = false;
		Waits.until("offline message", () -> messages.contains(MediaUtil.VIDEO_DOWNLINE));
		// A camera going offline ends with the offline message rather than giving up on the
		// connection.
		assertFalse(messages.contains(MediaUtil.VIDEO_MAX_CONNECT_TIME));
	}

	@Test
	public void serverGoneGivesUpAfterThreeAttempts() {
		id = MediaManage.getInstance().start("shop1", "c1", callback);
		Waits.until("frames", () -> frames.size() >= 2);
		server.stop();
		Waits.until("give up", () -> messages.contains(MediaUtil.VIDEO_MAX_CONNECT_TIME));
		// Exactly two reconnect messages come before the give-up message.
		assertEquals(2, messages.stream().filter(m -> m == MediaUtil.VIDEO_RECONNECT).count());
	}
}
