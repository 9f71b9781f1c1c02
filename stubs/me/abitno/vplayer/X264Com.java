/*
 * Stand-in for the native H.264 codec me.abitno.vplayer.X264Com (outside JNI code, not served;
 * its .so cannot be had). No H.264 decoder is available in Java here, so this stand-in codes a
 * "raw frame" format instead of H.264. The camera stand-in sends frames in this format:
 *
 *   frame = LE int width, LE int height, then width*height pixels RGB565, 2 bytes each,
 *           little-endian (bits 15-11 red, 10-5 green, 4-0 blue), rows top to bottom.
 *
 * type: 0 encoder, 1 decoder. A coder (getCoder) has a fixed width/height.
 * decode  (RGB):    frame -> the RGB565 pixel bytes (width*height*2); null when the frame is short
 *                   or its width/height differ from the coder's.
 * decodeN (YUV420): frame -> I420 bytes (Y plane, then U and V at quarter size); width and height
 *                   must be even.
 * encode  (RGB):    RGB565 pixel bytes of the coder's size -> frame.
 * encodeN (YUV420): I420 bytes of the coder's size -> frame.
 * Every frame stands alone, so every frame is a key frame (isKey true after a frame was coded).
 */
package me.abitno.vplayer;

import java.util.HashMap;

public class X264Com {
	private final HashMap<Integer, int[]> coders = new HashMap<Integer, int[]>();
	private final HashMap<Integer, Boolean> lastKey = new HashMap<Integer, Boolean>();
	private final boolean[] units = new boolean[2];
	private int nextCoder = 1;

	public int initUnit(int type) {
		if (type != 0 && type != 1) {
			return 0;
		}
		units[type] = true;
		return 1;
	}

	public void releaseUnit(int type) {
		if (type == 0 || type == 1) {
			units[type] = false;
		}
	}

	public synchronized int getCoder(int type, int w, int h, int mode, int qp, int keyRate) {
		if (w <= 0 || h <= 0 || (type != 0 && type != 1)) {
			return 0;
		}
		int id = nextCoder++;
		coders.put(id, new int[] { type, w, h });
		return id;
	}

	public synchronized void releaseCoder(int type, int coder) {
		coders.remove(coder);
		lastKey.remove(coder);
	}

	public synchronized boolean isKey(int coder) {
		Boolean k = lastKey.get(coder);
		return k != null && k;
	}

	public byte[] decode(int type, int coder, byte[] data, int len) {
		int[] c = size(coder, data, len);
		if (c == null) {
			return null;
		}
		byte[] rgb = new byte[c[1] * c[2] * 2];
		System.arraycopy(data, 8, rgb, 0, rgb.length);
		keyFrame(coder);
		return rgb;
	}

	public byte[] decodeN(int type, int coder, byte[] data, int len) {
		int[] c = size(coder, data, len);
		if (c == null || (c[1] & 1) != 0 || (c[2] & 1) != 0) {
			return null;
		}
		int w = c[1], h = c[2], cw = w / 2;
		byte[] yuv = new byte[w * h * 3 / 2];
		int uOff = w * h, vOff = uOff + w * h / 4;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = 8 + (y * w + x) * 2;
				int v = (data[p] & 0xFF) | ((data[p + 1] & 0xFF) << 8);
				int r = ((v >> 11) & 0x1F) * 255 / 31;
				int g = ((v >> 5) & 0x3F) * 255 / 63;
				int b = (v & 0x1F) * 255 / 31;
				yuv[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((y & 1) == 0 && (x & 1) == 0) {
					int ci = (y / 2) * cw + x / 2;
					yuv[uOff + ci] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					yuv[vOff + ci] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
		keyFrame(coder);
		return yuv;
	}

	public byte[] encode(int type, int coder, byte[] data, int len, int forceKey) {
		int[] c = coder(coder);
		if (c == null || data == null || len < c[1] * c[2] * 2 || data.length < len) {
			return null;
		}
		byte[] frame = header(c[1], c[2]);
		System.arraycopy(data, 0, frame, 8, c[1] * c[2] * 2);
		keyFrame(coder);
		return frame;
	}

	public byte[] encodeN(int type, int coder, byte[] data, int len, int forceKey) {
		int[] c = coder(coder);
		if (c == null || data == null || (c[1] & 1) != 0 || (c[2] & 1) != 0
				|| len < c[1] * c[2] * 3 / 2 || data.length < len) {
			return null;
		}
		int w = c[1], h = c[2], cw = w / 2;
		int uOff = w * h, vOff = uOff + w * h / 4;
		byte[] frame = header(w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int ci = (y / 2) * cw + x / 2;
				int yy = (data[y * w + x] & 0xFF) - 16;
				int u = (data[uOff + ci] & 0xFF) - 128;
				int v = (data[vOff + ci] & 0xFF) - 128;
				int r = clamp((298 * yy + 409 * v + 128) >> 8);
				int g = clamp((298 * yy - 100 * u - 208 * v + 128) >> 8);
				int b = clamp((298 * yy + 516 * u + 128) >> 8);
				int px = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				int p = 8 + (y * w + x) * 2;
				frame[p] = (byte) px;
				frame[p + 1] = (byte) (px >> 8);
			}
		}
		keyFrame(coder);
		return frame;
	}

	private synchronized int[] coder(int coder) {
		return coders.get(coder);
	}

	private synchronized void keyFrame(int coder) {
		lastKey.put(coder, Boolean.TRUE);
	}

	/** The coder's {type,w,h} when data holds a whole frame of the coder's size, else null. */
	private int[] size(int coder, byte[] data, int len) {
		int[] c = coder(coder);
		if (c == null || data == null || len < 8 || data.length < len) {
			return null;
		}
		int w = readInt(data, 0), h = readInt(data, 4);
		if (w != c[1] || h != c[2] || len < 8 + w * h * 2) {
			return null;
		}
		return c;
	}

	private static byte[] header(int w, int h) {
		byte[] frame = new byte[8 + w * h * 2];
		writeInt(frame, 0, w);
		writeInt(frame, 4, h);
		return frame;
	}

	private static int readInt(byte[] b, int p) {
		return (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8) | ((b[p + 2] & 0xFF) << 16) | ((b[p + 3] & 0xFF) << 24);
	}

	private static void writeInt(byte[] b, int p, int v) {
		b[p] = (byte) v;
		b[p + 1] = (byte) (v >> 8);
		b[p + 2] = (byte) (v >> 16);
		b[p + 3] = (byte) (v >> 24);
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
