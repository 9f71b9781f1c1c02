package org.dalnovex.lib.media;

/**
 * ITU-T G.711 A-law to 16-bit linear PCM.
 * Each A-law byte (even bits inverted, XOR 0x55) holds a sign bit, a 3-bit segment and a 4-bit
 * step; the decoded magnitude is ((step << 4) + 8) for segment 0, ((step << 4) + 0x108) << (seg - 1)
 * otherwise.
 */
public class G711 {
	private static short[] alawTable;

	/**
	 * 建立A-law解码表（可重复调用）
	 */
	public static synchronized void init() {
		if (alawTable != null) {
			return;
		}
		short[] table = new short[256];
		for (int i = 0; i < 256; i++) {
			table[i] = decode((byte) i);
		}
		alawTable = table;
	}

	private static short decode(byte alaw) {
		int a = (alaw ^ 0x55) & 0xFF;
		int t = (a & 0x0F) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0) {
			t += 8;
		} else {
			t += 0x108;
			t <<= seg - 1;
		}
		return (short) ((a & 0x80) != 0 ? t : -t);
	}

	/**
	 * A-law 转 16位线性PCM
	 * @param in A-law 数据
	 * @param out 输出，至少 len 个
	 * @param len 要转换的字节数
	 */
	public static void alaw2linear(byte[] in, short[] out, int len) {
		if (alawTable == null) {
			init();
		}
		for (int i = 0; i < len; i++) {
			out[i] = alawTable[in[i] & 0xFF];
		}
	}
}
