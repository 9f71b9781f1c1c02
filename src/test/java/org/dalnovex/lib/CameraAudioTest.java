/*
 * Plays camera audio from a local CameraServer through MediaManage and records the PCM that
 * reaches AudioTrack. setUp clears the recorded writes, registers one online camera, starts the
 * server and points VideoHttpClient at it. The stream test starts a stream, turns audio on and
 * checks every recorded buffer against a sine. tearDown stops any stream still held in id, then
 * the server. A separate test checks G711's A-law conversion on fixed bytes.
 */
package org.dalnovex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.AudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dalnovex.lib.http.VideoHttpClient;
import org.dalnovex.lib.media.G711;
import org.dalnovex.lib.media.MediaDataCallback;
import org.dalnovex.lib.media.MediaManage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.camera.CameraServer;

/** MediaManage.startAudio/stopAudio -> AudioDecodeThread -> G.711 A-law -> AudioTrack PCM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraAudioTest.PcmRecordingAudioTrack.class)
public class CameraAudioTest {
	/** Records the 16-bit PCM the app writes (Robolectric's own shadow drops short[] writes). */
	@Implements(AudioTrack.class)
	public static class PcmRecordingAudioTrack extends ShadowAudioTrack {
		/**
		 * Static, because Robolectric creates the shadow instances. It is cleared in setUp, and it
		 * is a CopyOnWriteArrayList because the app writes from its decode thread while the test
		 * thread reads.
		 */
		static final List<short[]> writes = new CopyOnWriteArrayList<short[]>();

		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
			// Only the size samples starting at off are kept, copied so that later changes to data
			// cannot alter what was recorded.
			short[] copy = new short[size];
			System.arraycopy(data, off, copy, 0, size);
			writes.add(copy);
			// Returning size reports every sample as written.
			return size;
		}
	}

	private final CameraServer server = new CameraServer();
	private final MediaDataCallback ignore = new MediaDataCallback() {
		public void onData(byte[] data, int len) {
		}

		public void onShow(Bitmap bmp) {
		}

		public void onMessage(int index, String message) {
		}
	};
	/**
	 * -1 means no stream was started, so tearDown stops only an id that start returned.
	 */
	private long id = -1;

	@Before
	public void setUp() throws Exception {
		PcmRecordingAudioTrack.writes.clear();
		server.addCamera("shop1", "c1", "Door", true);
		server.start();
		VideoHttpClient.getInstance().setAddr(server.webAddress());
	}

	@After
	public void tearDown() {
		if (id != -1) {
			MediaManage.getInstance().stop(id);
		}
		server.stop();
	}

	@Test
	public void cameraAudioIsDecodedAndPlayedUntilStopped() {
		id = MediaManage.getInstance().start("shop1", "c1", ignore);
		Waits.pause(200);
		assertTrue(MediaManage.getInstance().startAudio(id));
		Waits.until("decoded audio", () -> PcmRecordingAudioTrack.writes.size() >= 3);
		// the stand-in sends a 1000 Hz tone of amplitude 8000 at 8 kHz, phase 0 at each packet
		for (short[] pcm : PcmRecordingAudioTrack.writes) {
			// Every write is 320 samples, which is 40 ms at 8 kHz.
			assertEquals(320, pcm.length);
			for (int i = 0; i < pcm.length; i++) {
				// A 1000 Hz tone at 8 kHz takes 8 samples per cycle, hence i / 8; for example, i =
				// 2 gives 8000 and i = 4 gives 0.
				double expected = 8000 * Math.sin(2 * Math.PI * i / 8);
				// The tolerance of 130 allows for A-law's coarse steps near an amplitude of 8000.
				assertEquals("sample " + i, expected, pcm[i], 130);
			}
		}
		MediaManage.getInstance().stopAudio(id);
		// The first pause lets writes already under way finish; no new write in the next 700 ms
		// shows that playback stopped.
		Waits.pause(300);
		int n = PcmRecordingAudioTrack.writes.size();
		Waits.pause(700);
		assertEquals("no audio after stopAudio", n, PcmRecordingAudioTrack.writes.size());
	}

	@Test
	public void startAudioWithoutAStreamReportsFalse() {
		// -5 is an id that start never returned; stopAudio on it must also return without
		// throwing.
		assertFalse(MediaManage.getInstance().startAudio(-5));
		MediaManage.getInstance().stopAudio(-5);
	}

	@Test
	public void g711KnownValues() {
		short[] out = new short[6];
		// 0xD5 / 0x55: smallest step +-8; 0xAA / 0x2A: largest +-32256; 0x80 -> 5504; 0x00 -> -5504
		G711.alaw2linear(new byte[] { (byte) 0xD5, 0x55, (byte) 0xAA, 0x2A, (byte) 0x80, 0x00 }, out, 6);
		assertEquals(8, out[0]);
		assertEquals(-8, out[1]);
		assertEquals(32256, out[2]);
		assertEquals(-32256, out[3]);
		assertEquals(5504, out[4]);
		assertEquals(-5504, out[5]);
	}
}
