package org.dalnovex.lib.util;

/**
 * @comments byte工具类
 */
public class ByteUtils {

	//byte[]转换int
	/**
	 * @param buf byte[]
	 * @param pos 取值开始位置
	 * @return int 例如0~3为int值
	 */
	public static int byte2int (byte[] buf, int pos) {
		// Little-endian, needs pos+3 inside buf; bytes 01 00 00 00 give 1.
		return ((buf[pos+3] & 0x000000FF) << 24) + ((buf[pos+2] & 0x000000FF) << 16)
				+ ((buf[pos+1] & 0x000000FF) << 8) + ((buf[pos+0] & 0x000000FF) << 0);
	}
	
	//int转换byte[]
	/**
	 * @param array byte[]数组
	 * @param pos 取值开始位置
	 * @param value int值
	 * @return pos 当前位置
	 */
	public static int int2byte (byte[] array, int pos, int value) {
		//小端模式，数据高字节存放在地址高端
		array[pos++] = (byte)(value >>> 0);
	    array[pos++] = (byte)(value >>> 8);
	    array[pos++] = (byte)(value >>> 16);
	    array[pos++] = (byte)(value >>> 24);
	    // Returns pos+4, the next free position.
	    return pos;
	}
}
