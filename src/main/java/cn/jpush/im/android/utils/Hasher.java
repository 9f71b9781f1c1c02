/*
 * Turns bytes into lowercase hex and builds on it. md5 hex-encodes the 16-byte digest of the UTF-8
 * text as 32 characters, sign composes the REST Authorization value, and createResourceId
 * hex-encodes 16 SecureRandom bytes.
 */
package cn.jpush.im.android.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Hex encoding, the REST auth signature and random resource ids for uploads.
 */
public class Hasher {
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static final SecureRandom random = new SecureRandom();

	public static String encode(byte[] data) {
		if (data == null) {
			// Null gives ""; an empty array also gives "".
			return "";
		}
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The & 0xf drops the sign extension, so byte -1 (0xff) yields index 15 twice: "ff".
			out[2 * i] = HEX[(data[i] >> 4) & 0xf];
			out[2 * i + 1] = HEX[data[i] & 0xf];
		}
		return new String(out);
	}

	public static String md5(String text) {
		try {
			return encode(MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8"))));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/** Authorization value of a REST call: "<uid>:" + md5("<uid>:<sessionKey>"). */
	public static String sign(String uid, int sessionKey) {
		// For uid "5" and key 9 the value is "5:" followed by the hex MD5 of "5:9".
		return uid + ":" + md5(uid + ":" + sessionKey);
	}

	/** 32 random hex characters. */
	public static String createResourceId() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return encode(b);
	}
}
