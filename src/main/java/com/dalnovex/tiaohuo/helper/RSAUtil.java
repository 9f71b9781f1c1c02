package com.dalnovex.tiaohuo.helper;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with the server's public key (common/public_key.jhtml gives its exponent and
 * modulus). The key parts are read as hex when they hold only hex digits, else as Base64 of the
 * big-endian number. The result is the PKCS#1 v1.5 cipher text in Base64.
 */
public class RSAUtil {

	public static String sign(String plain, String exponent, String modulus) {
		if (plain == null) {
			plain = "";
		}
		try {
			RSAPublicKeySpec spec = new RSAPublicKeySpec(toNumber(modulus), toNumber(exponent));
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(spec);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return ExBase64.encodeBytes(cipher.doFinal(plain.getBytes("UTF-8")));
		} catch (Exception e) {
			Logger.d("RSA encrypt failed: " + e);
			return "";
		}
	}

	private static BigInteger toNumber(String part) {
		String s = part.trim();
		if (s.matches("[0-9a-fA-F]+")) {
			return new BigInteger(s, 16);
		}
		return new BigInteger(1, decodeBase64(s));
	}

	private static byte[] decodeBase64(String s) {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '-') {
				c = '+';
			} else if (c == '_') {
				c = '/';
			}
			int v = alphabet.indexOf(c);
			if (v < 0) {
				continue; // padding or white space
			}
			buffer = (buffer << 6) | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write((buffer >> bits) & 0xff);
			}
		}
		return out.toByteArray();
	}
}
