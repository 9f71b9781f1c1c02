/*
 * Each test builds its own objects, so the tests do not depend on run order. Only
 * fsServerOfACamera starts a local CameraServer, and it stops the server in a finally block even
 * when an assertion fails.
 */
package org.dalnovex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.dalnovex.lib.http.CCHttpClient;
import org.dalnovex.lib.media.H264Codec;
import org.dalnovex.lib.media.MediaUtil;
import org.dalnovex.lib.media.SmoothFrame;
import org.dalnovex.lib.util.ByteUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraServer;

/** ByteUtils, SmoothFrame, H264Codec (over the X264Com stand-in), CCHttpClient.getFSServer. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

	@Test
	public void byteUtilsIsLittleEndian() {
		byte[] b = new byte[8];
		// int2byte returns the next free offset, 0 + 4 = 4 and then 4 + 4 = 8, so writes can be
		// chained.
		assertEquals(4, ByteUtils.int2byte(b, 0, 0x12345678));
		assertEquals(8, ByteUtils.int2byte(b, 4, -2));
		// -2 is 0xFFFFFFFE, written with its low byte first.
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, b);
		assertEquals(0x12345678, ByteUtils.byte2int(b, 0));
		assertEquals(-2, ByteUtils.byte2int(b, 4));
	}

	@Test
	public void smoothFrameSleepFollowsTheBuffer() {
		SmoothFrame f = new SmoothFrame();
		// 9 fps, 2 s target = 18 frames; 125 ms a frame, clamped to 37..187
		assertSleep(f, 0, 187);
		assertSleep(f, 18, 125);
		assertSleep(f, 40, 37);
		// PTZ: 0.5 s target (4 frames), floor 25 ms
		f.startPTZ();
		// Eight frames is twice the 4-frame PTZ target, which drives the sleep to the 25 ms floor.
		assertSleep(f, 8, 25);
		// 25 fps: 40 ms a frame, clamped to 12..60
		f = new SmoothFrame();
		f.setFrameRate(25);
		assertSleep(f, 0, 60);
		assertSleep(f, 200, 12);
	}

	/** The time spent between BeginNextFrame and SleepTime is taken off the sleep. */
	private static void assertSleep(SmoothFrame f, int bufSize, int expected) {
		long start = System.currentTimeMillis();
		f.BeginNextFrame();
		f.setBufSize(bufSize);
		int sleep = f.SleepTime();
		long spent = System.currentTimeMillis() - start;
		// The sleep may be at most 5 ms over the expected value, and may fall short by the elapsed
		// time plus 5 ms, but never below 1.
		assertTrue(sleep + " ms", sleep <= expected + 5 && sleep >= Math.max(1, expected - spent - 5));
	}

	@Test
	public void h264CodecRoundTrip() {
		H264Codec enc = new H264Codec(), dec = new H264Codec();
		assertTrue(enc.initUnit(MediaUtil.ENCODER));
		assertTrue(dec.initUnit(MediaUtil.DECODER));
		// A 4x2 frame in RGB565 takes 2 bytes per pixel, 16 in all; the same frame in YUV420 takes
		// 4 * 2 * 3 / 2 = 12 bytes.
		enc.setResolution(4, 2);
		dec.setResolution(4, 2);
		int e = enc.getCodec(MediaUtil.ENCODER), d = dec.getCodec(MediaUtil.DECODER);
		byte[] rgb565 = new byte[16];
		for (int i = 0; i < rgb565.length; i++) {
			// Multiples of 17 give 16 distinct byte values, 0 to 255, so any swapped or lost byte
			// changes the comparison.
			rgb565[i] = (byte) (i * 17);
		}
		// Requesting a key frame first makes this encode produce one, which isKey then confirms.
		enc.requestKey();
		byte[] frame = enc.encode(MediaUtil.ENCODER, e, rgb565, rgb565.length, MediaUtil.RGB);
		assertTrue(enc.isKey(e));
		assertArrayEquals(rgb565, dec.decode(MediaUtil.DECODER, d, frame, frame.length, MediaUtil.RGB));
		// YUV420 out of the same frame has w*h*3/2 bytes and encodes back to a frame of that size
		byte[] yuv = dec.decode(MediaUtil.DECODER, d, frame, frame.length, MediaUtil.YUV420);
		assertEquals(12, yuv.length);
		assertEquals(frame.length, enc.encode(MediaUtil.ENCODER, e, yuv, yuv.length, MediaUtil.YUV420).length);
		// a frame of another size is refused
		dec.setResolution(2, 2);
		int d2 = dec.getCodec(MediaUtil.DECODER);
		// A decoder set to 2x2 returns null for the 4x2 frame.
		assertNull(dec.decode(MediaUtil.DECODER, d2, frame, frame.length, MediaUtil.RGB));
		// Codecs are released before the units that created them.
		enc.releaseCodec(MediaUtil.ENCODER, e);
		dec.releaseCodec(MediaUtil.DECODER, d);
		enc.releaseUnit(MediaUtil.ENCODER);
		dec.releaseUnit(MediaUtil.DECODER);
	}

	@Test
	public void fsServerOfACamera() throws Exception {
		CameraServer server = new CameraServer();
		server.addCamera("shop1", "c1", "Door", true);
		server.addCamera("shop1", "c2", "Back", false);
		server.start();
		try {
			CCHttpClient cc = CCHttpClient.getInstance();
			cc.setAddress(server.webAddress());
			// An online camera maps to the host and stream port, an offline one to "offline", and
			// an unknown id to an empty string.
			assertEquals("127.0.0.1:" + server.streamPort(), cc.getFSServer("c1"));
			assertEquals("offline", cc.getFSServer("c2"));
			assertEquals("", cc.getFSServer("nope"));
		} finally {
			server.stop();
		}
	}
}
